/*
 * Builds and shows a modal message box from the msgbox_confirm layout, filling its text view with
 * the given message and styling the text and its single button with the app's medium font. The
 * dialog is created from a Builder and shown right away; the button's only action is to dismiss
 * it.
 */
package com.almelio.saxophonesongmaster;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class ConfirmDialogs {
    public static Charset UTF8 = StandardCharsets.UTF_8;

    public static void showConfirmDialog( Context context, String message ) {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder( context );
        LayoutInflater inflater = LayoutInflater.from( context );

        View view = inflater.inflate( R.layout.msgbox_confirm, null );

        TextView textView = (TextView) view.findViewById( R.id.textView1 );
        textView.setText( message );
        MyApplication.applyFont( textView, MyApplication.TextSize.MEDIUM );

        Button button = (Button) view.findViewById( R.id.btn_confirm );
        MyApplication.applyFont( button, MyApplication.TextSize.MEDIUM );

        alertDialogBuilder.setView( view );
        final Dialog dialog = alertDialogBuilder.create();
        // Clears the window's default background so only the inflated layout's own drawing shows
        // around the message.
        dialog.getWindow().setBackgroundDrawableResource( android.R.color.transparent );
        dialog.show();

        // The listener captures the final dialog reference, so it can be attached after show(); a
        // tap on the button closes the box and nothing else.
        button.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view) {
                dialog.dismiss();
            }
        });
    }

}
