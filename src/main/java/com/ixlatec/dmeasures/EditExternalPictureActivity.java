package com.ixlatec.dmeasures;

/**
 * The editor as ReceiveFileActivity opens it for another app's photo: Done returns RESULT_OK,
 * Back returns RESULT_CANCELED (the caller sets CANCEL_ONBACKPRESSED).
 */
public class EditExternalPictureActivity extends EditDrawingActivity {
}
