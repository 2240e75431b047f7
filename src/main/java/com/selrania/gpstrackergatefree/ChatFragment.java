/*
 * Fragment that only shows the chat layout and has no behaviour of its own.
 */
package com.selrania.gpstrackergatefree;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

@SuppressLint("SimpleDateFormat")
public class ChatFragment extends Fragment {

    String className = getClass().getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflating with a null root returns the layout unattached, so the root element's layout
        // attributes are not resolved against the container.
        return inflater.inflate(R.layout.activity_main_chat, null);
    }
}
