/*
 * Shows a compact reply dialog for one message, or sends at once when reply text is already
 * supplied, as with voice replies. Either way the reply goes to APIService as a sendReply action
 * with the message id, reply mode and text, and the activity then finishes.
 */
package com.syredor.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class QuickReplyActivity extends Activity {
  private static final String TAG = "SyreDorQuickReplyActivity";

  /**
   * Set in onCreate and used by sendReply to build its APIService intent, so sendReply must not
   * run before onCreate.
   */
  private Context context;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Log.i(TAG, "in onCreate");

    context = this;

    // inflate the quick reply dialog layout, set to it
    setContentView(getLayoutInflater().inflate(R.layout.quick_reply, null));

    // make window full-width
    getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

    final Intent intent = getIntent();
    String action = intent.getAction();

    // A missing or different action, missing extras or missing messageId all finish at once with
    // nothing sent.
    if (action == null || !action.equals("com.syredor.core.quickReplyActivity.reply")) {
      // not what we are looking for, bail
      finish();
      return;
    }

    Bundle extras = intent.getExtras();

    if (extras == null) {
      // no extras?
      finish();
      return;
    }

    final String messageId = extras.getString("messageId");

    if (messageId == null) {
      // no message id?
      finish();
      return;
    }

    final String replyMode = extras.getString("replyMode");
    String replyText = extras.getString("replyText");

    // Supplied text skips the dialog entirely; replyNames and replySubject are not read on this
    // path.
    if (replyText != null) {
      // got a reply text, most likely from voice, just send this through
      Log.i(TAG, "received reply text, messageId " + messageId + ", replyMode " + replyMode + ", text: " + replyText);
      sendReply(messageId, replyMode, replyText);
      finish();
      return;
    }

    final String replyNames = extras.getString("replyNames");
    final String replySubject = extras.getString("replySubject");

    Log.i(TAG, "starting quick reply dialog, messageId " + messageId + ", replyNames '" + replyNames + "', replySubject '" + replySubject + "'");

    // prefill dialog
    TextView to = (TextView) findViewById(R.id.to);
    to.setText("Replying to " + replyNames);

    TextView subject = (TextView) findViewById(R.id.subject);
    subject.setText(replySubject);

    // set reply field behaviour
    Button cancelButton = (Button) findViewById(R.id.cancel);

    cancelButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        finish();
      }
    });

    Button sendButton = (Button) findViewById(R.id.send);

    // Sends whatever the field holds, including empty text; cancel finishes without sending
    // anything.
    sendButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        String text = ((EditText) findViewById(R.id.text)).getText().toString();

        sendReply(messageId, replyMode, text);
        finish();
      }
    });

  }

  /**
   * Only replaces the stored intent. onCreate is not rerun, so an already open dialog keeps the
   * earlier message's id and fields.
   */
  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
  }

  private void sendReply(String messageId, String replyMode, String text) {
    Intent apiIntent = new Intent(context, APIService.class);
    apiIntent.setAction("com.syredor.core.apiService.sendReply");

    // add fields
    apiIntent.putExtra("messageId", messageId);
    apiIntent.putExtra("replyMode", replyMode);
    apiIntent.putExtra("text", text);

    startService(apiIntent);
  }

}
