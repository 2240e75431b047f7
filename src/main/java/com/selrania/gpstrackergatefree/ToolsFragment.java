/*
 * Tools screen with two buttons: one opens the server verification screen, and the other starts
 * picture picking through PickPictureClickListener. When a result with request code 0 and
 * RESULT_OK comes back, the returned URI is attached to a send intent. The intent is addressed
 * using the "PicEmail" and "PicEmailSubject" preferences, and the user picks the sending app from
 * a chooser.
 */
package com.selrania.gpstrackergatefree;

import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

public class ToolsFragment extends Fragment {
    /**
     * An empty public constructor is required so the platform can recreate the fragment after the
     * process is restored.
     */
    public ToolsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.activity_main_tools, null);

        Button btnVerify = (Button) rootView.findViewById(R.id.btn_VeriftServer);
        btnVerify.setOnClickListener(new OpenVerifyClickListener(this));

        Button btnPicture = (Button) rootView.findViewById(R.id.btn_MailPicture);
        btnPicture.setOnClickListener(new PickPictureClickListener(this));

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 0 is handled; other codes and cancelled results do nothing.
        switch (requestCode) {
            case 0:
                if (resultCode == Activity.RESULT_OK) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

                    // If the preferences are missing, the recipient and subject fall back to empty
                    // strings and the intent is still sent.
                    String email = prefs.getString("PicEmail", "");
                    String subject = prefs.getString("PicEmailSubject", "");

                    // The picked content URI is passed on as EXTRA_STREAM without being read here.
                    Uri selectedimg = data.getData();

                    Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                    emailIntent.setType("text/plain");
                    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{email});
                    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
                    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
                    emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, selectedimg);
                    try {
                        getActivity().startActivity(Intent.createChooser(emailIntent, "Send mail..."));
                    } catch (android.content.ActivityNotFoundException ex) {
                        Toast.makeText(getActivity(), R.string.there_are_no_email_clients_installed_, Toast.LENGTH_SHORT).show();
                    }
                }
        }
    }
}
