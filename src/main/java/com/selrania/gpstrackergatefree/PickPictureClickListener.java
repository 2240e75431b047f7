/*
 * Click handler that opens the system content picker limited to images and routes the chosen
 * result back through the held fragment.
 */
package com.selrania.gpstrackergatefree;

import android.content.Intent;
import android.view.View;

/**
 * Has the Tools screen pick an image; ToolsFragment.onActivityResult (request code 0) mails it.
 */
class PickPictureClickListener implements View.OnClickListener {
    final ToolsFragment fragment;

    PickPictureClickListener(ToolsFragment fragment) {
        this.fragment = fragment;
    }

    public void onClick(View view) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // The MIME wildcard admits any image type; the picker decides which sources to offer.
        intent.setType("image/*");
        fragment.startActivityForResult(intent, 0);
    }
}
