/*
 * Collects a chat topic and hands it back to the caller: Save returns RESULT_OK with the trimmed
 * text under "topic", and Cancel returns RESULT_CANCELED. An empty topic shows an error and keeps
 * the form open.
 */
package com.telrovik.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.telrovik.android.utils.FormUtils;

public class ChatTopicFormActivity extends TelroVikActivity {
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.chat_topic_form);
        Button button = (Button)findViewById(R.id.chat_topic_save);
        button.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                handleChangeTopic();
            }
        });
        button = (Button)findViewById(R.id.chat_topic_cancel);
        button.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });
    }

    private void handleChangeTopic() {
        // Trimming first means an all-space entry such as "   " has length 0 and is rejected.
        String topic = FormUtils.getTrimmedStringField(this, R.id.chat_topic);
        if (topic.length() == 0) {
            showErrorMessage(R.string.message_empty_topic);
            return;
        }
        Intent data = new Intent();
        data.putExtra("topic", topic);
        setResult(Activity.RESULT_OK, data);
        finish();
    }
}
