package com.ixlatec.filedialog;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class array {
        public static final int fileorfolder_entries=0x7f020006;
        public static final int fileorfolder_values=0x7f020007;
    }
    public static final class color {
        public static final int file_selected_item=0x7f050041;
        public static final int gray=0x7f050044;
        public static final int path_background=0x7f050056;
        public static final int path_foreground=0x7f050057;
    }
    public static final class drawable {
        public static final int file=0x7f0700c7;
        public static final int file_list_item_selector=0x7f0700c8;
        public static final int file_list_selector=0x7f0700c9;
        public static final int folder=0x7f0700cc;
        public static final int folder_noaccess=0x7f0700cd;
        public static final int icon=0x7f0701c5;
        public static final int level_up=0x7f0701c6;
        public static final int root=0x7f070219;
        public static final int sdcard=0x7f07021a;
    }
    public static final class id {
        public static final int check=0x7f080068;
        public static final int fdButtonCancel=0x7f0800cf;
        public static final int fdButtonCreate=0x7f0800d0;
        public static final int fdButtonNew=0x7f0800d1;
        public static final int fdButtonSelect=0x7f0800d2;
        public static final int fdEditTextFile=0x7f0800d3;
        public static final int fdLinearLayoutCreate=0x7f0800d4;
        public static final int fdLinearLayoutList=0x7f0800d5;
        public static final int fdLinearLayoutSelect=0x7f0800d6;
        public static final int fdrowimage=0x7f0800d7;
        public static final int fdrowtext=0x7f0800d8;
        public static final int ifdrowimage=0x7f080118;
        public static final int path=0x7f08017f;
        public static final int relativeLayout01=0x7f080196;
        public static final int textViewFilename=0x7f0801d3;
    }
    public static final class layout {
        public static final int file_dialog_main=0x7f0b002d;
        public static final int file_dialog_row=0x7f0b002e;
        public static final int folder_dialog_main=0x7f0b0030;
        public static final int folder_dialog_row=0x7f0b0031;
    }
    public static final class string {
        public static final int app_name=0x7f0d0024;
        public static final int cant_read_folder=0x7f0d0048;
        public static final int create=0x7f0d0089;
        public static final int file_name=0x7f0d00cb;
        public static final int folder_already_exists=0x7f0d00cc;
        public static final int folder_creation_failed=0x7f0d00d0;
        public static final int folder_name=0x7f0d00d2;
        public static final int location=0x7f0d00f0;
        public static final int nnew=0x7f0d0128;
        public static final int no_data=0x7f0d0129;
        public static final int root=0x7f0d0148;
        public static final int sdcard=0x7f0d0155;
        public static final int select=0x7f0d0157;
        public static final int up=0x7f0d017a;
    }
}
