/*
 * Gives the tests a host activity with a comment field and a send button whose click clears the
 * field; the field is built so that any registered constructor interceptors see it.
 */
package com.ss.android.ugc.aweme;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.lsposed.standin.Framework;

/**
 * Plays a target app (not rebuilt): a comment field and a send button whose listener clears the
 * field. The field is built through EditText's constructor as the framework stand-in routes it.
 */
public class CommentActivity extends Activity {

    public EditText comment;
    public Button send;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Going through Framework.construct runs the interceptors registered on
            // EditText(Context); a plain new skips them, and ModuleMainTest shows such a field is
            // only picked up after a window scan.
            comment = Framework.construct(EditText.class.getConstructor(Context.class), this);
        } catch (Throwable t) {
            throw new IllegalStateException(t);
        }
        send = new Button(this);
        send.setText("send");
        // Clearing the field after a send is what the module's engine reacts to.
        send.setOnClickListener(v -> comment.setText(""));
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(comment);
        root.addView(send);
        setContentView(root);
    }
}
