/*
 * Voice input for the docked search bar: listens once with the platform speech recognizer,
 * preferring on-device recognition, and hands the first non-blank result to the caller. Without a
 * recognizer, or on a recognition error, a short notice says voice input is unavailable.
 */
package io.github.torratia.settingslayout;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.widget.Toast;

import java.util.List;

final class SearchDictation {
    private SearchDictation() {}

    /** The last recogniser started; a new launch destroys it first, so one listens at a time. */
    private static SpeechRecognizer running;

    /** Receives the recognised query on the main thread. */
    interface Result {
        void accept(String query);
    }

    static void launch(final Activity activity, final Result result) {
        try {
            if (!SpeechRecognizer.isRecognitionAvailable(activity)) {
                showUnavailable(activity);
                return;
            }
            if (running != null) {
                running.destroy();
            }
            final SpeechRecognizer recognizer = SpeechRecognizer.createSpeechRecognizer(activity);
            running = recognizer;
            recognizer.setRecognitionListener(new RecognitionListener() {
                @Override public void onResults(Bundle results) {
                    recognizer.destroy();
                    List<String> texts = results == null ? null
                            : results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                    if (texts != null) {
                        for (String text : texts) {
                            if (text != null && !text.trim().isEmpty()) {
                                result.accept(text.trim());
                                return;
                            }
                        }
                    }
                    showUnavailable(activity);
                }

                @Override public void onError(int error) {
                    recognizer.destroy();
                    XLog.w("dictation error " + error);
                    showUnavailable(activity);
                }

                @Override public void onReadyForSpeech(Bundle params) {}
                @Override public void onBeginningOfSpeech() {}
                @Override public void onRmsChanged(float rmsdB) {}
                @Override public void onBufferReceived(byte[] buffer) {}
                @Override public void onEndOfSpeech() {}
                @Override public void onPartialResults(Bundle partialResults) {}
                @Override public void onEvent(int eventType, Bundle params) {}
            });
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                    RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
            recognizer.startListening(intent);
        } catch (Throwable t) {
            XLog.e("dictation failed", t);
            showUnavailable(activity);
        }
    }

    static void showUnavailable(Activity activity) {
        Toast.makeText(activity, isRussian(activity) ? "Голосовой ввод недоступен"
                : "Voice input is unavailable", Toast.LENGTH_SHORT).show();
    }

    /** Checks only the first locale in the configuration's list. */
    static boolean isRussian(Context context) {
        return "ru".equals(context.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }
}
