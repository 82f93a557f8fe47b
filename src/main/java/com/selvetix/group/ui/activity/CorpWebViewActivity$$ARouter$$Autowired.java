/*
 * Fills CorpWebViewActivity's url and navigateBar fields from the launch Intent extras of the same
 * names. ARouter runs inject when the activity calls ARouter.getInstance().inject(this).
 */
package com.selvetix.group.ui.activity;

import com.alibaba.android.arouter.facade.service.SerializationService;
import com.alibaba.android.arouter.facade.template.ISyringe;
import com.alibaba.android.arouter.launcher.ARouter;
import com.selvetix.group.leoma.model.NavigationBarModel;

public class CorpWebViewActivity$$ARouter$$Autowired implements ISyringe {
  private SerializationService serializationService;

  @Override
  public void inject(Object target) {
    serializationService = ARouter.getInstance().navigation(SerializationService.class);
    CorpWebViewActivity substitute = (CorpWebViewActivity)target;
    substitute.url = substitute.getIntent().getStringExtra("url");
    // A missing extra leaves navigateBar null.
    substitute.navigateBar = (NavigationBarModel)substitute.getIntent().getSerializableExtra("navigateBar");
  }
}
