package com.selvetix.group.model.dto;

import android.view.Gravity;

import java.io.Serializable;

/**
 * What CorpDialogManager needs to show a dialog fragment: its type, fragment tag, text and
 * behaviour. Built with CorpDialogExchangeModelBuilder; the builder itself travels in the
 * fragment's arguments (so it is Serializable) and the fragment rebuilds the model from it.
 */
public class CorpDialogExchangeModel {

    private final CorpDialogExchangeModelBuilder builder;

    private CorpDialogExchangeModel(CorpDialogExchangeModelBuilder builder) {
        this.builder = builder;
    }

    public CorpDialogExchangeModelBuilder getBuilder() {
        return builder;
    }

    public CorpDialogType getDialogType() {
        return builder.dialogType;
    }

    public String getTag() {
        return builder.tag;
    }

    /**
     * The text of a SINGLE or EXCUTE dialog; never null.
     */
    public String getDialogContext() {
        return builder.dialogContext;
    }

    /**
     * Whether Back closes the dialog.
     */
    public boolean isBackable() {
        return builder.isBackable;
    }

    /**
     * Whether a tap on the backdrop closes the dialog.
     */
    public boolean isSpaceable() {
        return builder.isSpaceable;
    }

    public boolean isHasTitle() {
        return builder.isHasTitle;
    }

    public static class CorpDialogExchangeModelBuilder implements Serializable {

        private static final long serialVersionUID = 1L;

        private CorpDialogType dialogType = CorpDialogType.SINGLE;
        private String tag = "";
        private String dialogContext = "";
        private boolean isBackable = false;
        private boolean isSpaceable = false;
        private boolean isHasTitle = false;
        private int gravity = Gravity.CENTER;

        public CorpDialogExchangeModelBuilder setDialogType(CorpDialogType dialogType) {
            this.dialogType = dialogType;
            return this;
        }

        public CorpDialogExchangeModelBuilder setTag(String tag) {
            this.tag = tag == null ? "" : tag;
            return this;
        }

        public CorpDialogExchangeModelBuilder setDialogContext(String dialogContext) {
            this.dialogContext = dialogContext == null ? "" : dialogContext;
            return this;
        }

        public CorpDialogExchangeModelBuilder setBackable(boolean backable) {
            this.isBackable = backable;
            return this;
        }

        public CorpDialogExchangeModelBuilder setSpaceable(boolean spaceable) {
            this.isSpaceable = spaceable;
            return this;
        }

        public CorpDialogExchangeModelBuilder setGravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public CorpDialogExchangeModel create() {
            return new CorpDialogExchangeModel(this);
        }
    }
}
