package com.selvetix.group.imageloader.imagepicker.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.selvetix.group.corpfoundation.newpermission.PermissionUtilNew;
import com.selvetix.group.imageloader.imagepicker.AlbumUtils;
import com.selvetix.group.imageloader.imagepicker.event.OnAlbumFinish;
import com.selvetix.group.imageloader.imagepicker.event.OnFolderFinish;
import com.selvetix.group.imageloader.imagepicker.event.OnUploadFinish;
import com.selvetix.group.imageloader.imagepicker.model.ImageFolder;
import com.selvetix.group.imageloader.imagepicker.model.ImageInfo;
import com.selvetix.group.imageloader.imagepicker.model.ImageUploadResponse;
import com.selvetix.group.imageloader.imagepicker.model.MultiImagePickDto;
import com.selvetix.group.imageloader.imagepicker.model.SelectedImageInfo;
import com.selvetix.group.imageloader.imagepicker.model.UploadPicturesTask;
import com.selvetix.group.ui.activity.BaseCorpActivity;
import com.selvetix.group.util.ThreadUtils;
import com.selvetix.htkjtrip.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;

/**
 * The multi-image picker of upload_multiple_images. Shows the pictures of the device's media
 * store (all pictures first, other folders through the title), lets the user tick up to the
 * page's count, and on Upload closes and hands the ticked pictures to UploadPicturesTask, whose
 * OnUploadFinish carries the result back to the page. Cancel, Back and a refused storage
 * permission end with an empty OnUploadFinish (no pictures, no failures), which the page gets as
 * Cancel.
 */
public class ImagePickerActivity extends BaseCorpActivity {

    public static final String EXTRA_KEY_INIT_DATA = "EXTRA_KEY_INIT_DATA";

    private MultiImagePickDto initData;
    private final ArrayList<SelectedImageInfo> pictures = new ArrayList<>();
    private final ArrayList<SelectedImageInfo> selected = new ArrayList<>();
    private ArrayList<ImageFolder> folders = new ArrayList<>();
    private AlbumUtils albumUtils;
    private PictureAdapter adapter;
    private TextView titleView;
    private TextView emptyView;
    private Button uploadButton;
    /** Set once the page's answer has been started, so it is sent only once. */
    private boolean answered;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.imagepicker_activity);

        initData = getIntent() == null ? null : getIntent().getParcelableExtra(EXTRA_KEY_INIT_DATA);
        if (initData == null) {
            initData = new MultiImagePickDto();
        }

        titleView = findViewById(R.id.picker_title);
        emptyView = findViewById(R.id.picker_empty);
        uploadButton = findViewById(R.id.picker_upload);
        TextView tipView = findViewById(R.id.picker_tip);
        if (!TextUtils.isEmpty(initData.getTip())) {
            tipView.setText(initData.getTip());
            tipView.setVisibility(View.VISIBLE);
        }
        GridView grid = findViewById(R.id.picker_grid);
        adapter = new PictureAdapter();
        grid.setAdapter(adapter);
        grid.setOnItemClickListener((parent, view, position, id) -> toggle(position));

        findViewById(R.id.picker_cancel).setOnClickListener(v -> cancel());
        titleView.setOnClickListener(v -> chooseFolder());
        uploadButton.setOnClickListener(v -> upload());
        updateUploadButton();

        EventBus.getDefault().register(this);
        albumUtils = new AlbumUtils(getApplicationContext());
        // Storage (read/write) with its rationale, as choose_file asks for it.
        PermissionUtilNew.requestPermissions(this, 1, 64, (granted, list) -> {
            if (granted) {
                ThreadUtils.runOnBackgroundThread(() -> albumUtils.getAlbums());
            } else {
                cancel();
            }
        });
    }

    /** Most pictures the page accepts; a count of 0 or less sets no limit. */
    private int maxCount() {
        return initData.getCount() > 0 ? initData.getCount() : Integer.MAX_VALUE;
    }

    private void toggle(int position) {
        if (position < 0 || position >= pictures.size()) {
            return;
        }
        SelectedImageInfo picture = pictures.get(position);
        if (picture.isSelected()) {
            picture.setSelected(false);
            selected.remove(picture);
        } else {
            if (selected.size() >= maxCount()) {
                Toast.makeText(this, getString(R.string.picker_limit, initData.getCount()), Toast.LENGTH_SHORT).show();
                return;
            }
            picture.setSelected(true);
            selected.add(picture);
        }
        adapter.notifyDataSetChanged();
        updateUploadButton();
    }

    private void updateUploadButton() {
        uploadButton.setEnabled(!selected.isEmpty());
        int limit = initData.getCount() > 0 ? initData.getCount() : selected.size();
        uploadButton.setText(getString(R.string.picker_upload, selected.size(), limit));
    }

    private void chooseFolder() {
        if (folders.size() < 2) {
            return;
        }
        String[] names = new String[folders.size()];
        for (int i = 0; i < folders.size(); i++) {
            names[i] = folders.get(i).getFolderName() + " (" + folders.get(i).getCount() + ")";
        }
        new AlertDialog.Builder(this)
                .setItems(names, (dialog, which) -> {
                    final ImageFolder folder = folders.get(which);
                    ThreadUtils.runOnBackgroundThread(() -> albumUtils.getFolder(folder));
                })
                .show();
    }

    private void upload() {
        if (selected.isEmpty() || answered) {
            return;
        }
        answered = true;
        final ArrayList<SelectedImageInfo> chosen = new ArrayList<>(selected);
        final String uploadUrl = initData.getUpload();
        finish();
        if (TextUtils.isEmpty(uploadUrl)) {
            // Nowhere to send them: every picture counts as failed.
            EventBus.getDefault().post(new OnUploadFinish(new ArrayList<ImageUploadResponse>(), chosen.size()));
            return;
        }
        // Compressing happens on the calling thread, so the task runs off the main thread.
        ThreadUtils.runOnBackgroundThread(() -> new UploadPicturesTask().uploadPictures(chosen, uploadUrl));
    }

    private void cancel() {
        if (!answered) {
            answered = true;
            EventBus.getDefault().post(new OnUploadFinish(new ArrayList<ImageUploadResponse>(), 0));
        }
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            cancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFolderFinish(OnFolderFinish event) {
        ImageFolder folder = event.getFolder();
        if (folder == null) {
            return;
        }
        titleView.setText(TextUtils.isEmpty(folder.getFolderName()) ? getString(R.string.picker_title) : folder.getFolderName());
        pictures.clear();
        if (folder.getPictures() != null) {
            for (ImageInfo info : folder.getPictures()) {
                SelectedImageInfo picture = new SelectedImageInfo(info);
                // A picture ticked in another folder stays ticked here.
                for (SelectedImageInfo chosen : selected) {
                    if (chosen.getPath().equals(picture.getPath())) {
                        picture = chosen;
                        break;
                    }
                }
                pictures.add(picture);
            }
        }
        emptyView.setVisibility(pictures.isEmpty() ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAlbumFinish(OnAlbumFinish event) {
        folders = event.getFolders();
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        // Closed without Upload or Cancel (e.g. by the system): the page still gets its answer.
        if (!answered && isFinishing()) {
            answered = true;
            EventBus.getDefault().post(new OnUploadFinish(new ArrayList<ImageUploadResponse>(), 0));
        }
        super.onDestroy();
    }

    private class PictureAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return pictures.size();
        }

        @Override
        public SelectedImageInfo getItem(int position) {
            return pictures.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Cell cell = convertView instanceof Cell ? (Cell) convertView : new Cell(parent.getContext());
            SelectedImageInfo picture = getItem(position);
            Glide.with(ImagePickerActivity.this).load(picture.getPath()).centerCrop().into(cell.image);
            cell.mark.setVisibility(picture.isSelected() ? View.VISIBLE : View.GONE);
            if (picture.isSelected()) {
                cell.mark.setText(String.valueOf(selected.indexOf(picture) + 1));
            }
            return cell;
        }
    }

    /** One square grid cell: the picture, and its number in the selection when ticked. */
    private static class Cell extends FrameLayout {
        final ImageView image;
        final TextView mark;

        Cell(Context context) {
            super(context);
            image = new ImageView(context);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setBackgroundColor(0xFFEEEEEE);
            addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            mark = new TextView(context);
            mark.setBackgroundColor(0xFF1E90FF);
            mark.setTextColor(Color.WHITE);
            mark.setGravity(Gravity.CENTER);
            int size = (int) (24 * context.getResources().getDisplayMetrics().density);
            LayoutParams lp = new LayoutParams(size, size, Gravity.TOP | Gravity.RIGHT);
            addView(mark, lp);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        }
    }
}
