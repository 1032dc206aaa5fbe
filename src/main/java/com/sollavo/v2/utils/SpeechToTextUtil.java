package com.sollavo.v2.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.speech.RecognizerIntent;

import androidx.annotation.Nullable;

import com.sollavo.core.utils.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Voice commands: asks the platform speech recognizer (RecognizerIntent) and maps the recognized
 * words to a command the screen allows. The screen starts listening with the tip of its allowed
 * commands as the prompt and hands the activity result back here.
 */
public class SpeechToTextUtil {
    public static final int REQUEST_CODE = 7301;

    public enum Command {
        LIVE, STOP, CLOSE_PAGE, NEXT, PREVIOUS, RESUME, OPEN_PAGE, SPEED
    }

    private static final float FASTER = 1.5f;
    private static final float SLOWER = 0.75f;

    private final Activity activity;

    public SpeechToTextUtil(Activity activity) {
        this.activity = activity;
    }

    /**
     * Opens the recognizer with the tip as its prompt; false when the device has none.
     */
    public boolean startListening(@Nullable String tip) {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
        if (tip != null) {
            intent.putExtra(RecognizerIntent.EXTRA_PROMPT, tip);
        }
        try {
            activity.startActivityForResult(intent, REQUEST_CODE);
            return true;
        } catch (ActivityNotFoundException e) {
            Logger.logE("SpeechToTextUtil: no speech recognizer", e);
            return false;
        }
    }

    /**
     * Handles the recognizer's answer: the first alternative that names an allowed command wins.
     * Returns false when the request code is not ours. A canceled recognition reports nothing.
     */
    public boolean onActivityResult(int requestCode, int resultCode, @Nullable Intent data, CommandListener listener) {
        if (requestCode != REQUEST_CODE) {
            return false;
        }
        if (resultCode != Activity.RESULT_OK || data == null) {
            Logger.logD("SpeechToTextUtil: recognition canceled");
            return true;
        }
        List<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
        if (results != null) {
            for (String text : results) {
                for (Command command : getCommands(text)) {
                    if (listener.isCommandAvailable(command)) {
                        Logger.logD("SpeechToTextUtil: \"" + text + "\" -> " + command);
                        listener.onVoiceCommand(command, command == Command.SPEED ? getSpeed(text) : 1f, text);
                        return true;
                    }
                }
            }
        }
        Logger.logD("SpeechToTextUtil: no allowed command in " + results);
        listener.onVoiceCommandNotRecognized();
        return true;
    }

    /**
     * The commands a recognized text may mean, most likely first. "play" resumes a recorded show
     * or plays the live stream, whichever the screen allows; "open" comes first, as the page name
     * after it may hold other command words ("open live chat").
     */
    public static List<Command> getCommands(@Nullable String text) {
        if (text == null) {
            return Collections.emptyList();
        }
        String words = words(text);
        List<Command> commands = new ArrayList<>();
        if (words.contains(" open ")) {
            commands.add(Command.OPEN_PAGE);
        }
        if (words.contains(" speed ") || words.contains(" faster ") || words.contains(" slower ")) {
            commands.add(Command.SPEED);
        }
        if (words.contains(" pause ") || words.contains(" stop ")) {
            commands.add(Command.STOP);
        }
        if (words.contains(" play ") || words.contains(" resume ") || words.contains(" continue ")) {
            commands.add(Command.RESUME);
            commands.add(Command.LIVE);
        }
        if (words.contains(" live ") && !commands.contains(Command.LIVE)) {
            commands.add(Command.LIVE);
        }
        if (words.contains(" next ") || words.contains(" forward ")) {
            commands.add(Command.NEXT);
        }
        if (words.contains(" previous ") || words.contains(" back ")) {
            commands.add(Command.PREVIOUS);
        }
        if (words.contains(" close ") || words.contains(" exit ")) {
            commands.add(Command.CLOSE_PAGE);
        }
        return commands;
    }

    /**
     * The text in lower case, its words separated by single spaces, with a space at both ends.
     */
    public static String words(String text) {
        return " " + text.toLowerCase(Locale.US).replaceAll("[^\\p{L}\\p{N}]+", " ") + " ";
    }

    /**
     * The speed a SPEED text asks for: a number in it ("speed 1.5"), else "faster" 1.5,
     * "slower" 0.75, anything else ("normal speed") 1.
     */
    public static float getSpeed(String text) {
        String lower = text.toLowerCase(Locale.US);
        for (String word : lower.split("[^0-9.]+")) {
            try {
                if (!word.isEmpty()) {
                    float speed = Float.parseFloat(word);
                    if (speed > 0f && speed <= 4f) {
                        return speed;
                    }
                }
            } catch (NumberFormatException ignored) {
                // not a number
            }
        }
        if (lower.contains("faster")) {
            return FASTER;
        }
        if (lower.contains("slower")) {
            return SLOWER;
        }
        return 1f;
    }

    /**
     * The screen's side: which commands it allows now and what they do.
     */
    public interface CommandListener {
        boolean isCommandAvailable(Command command);

        /**
         * @param text the recognized words (OPEN_PAGE's page name is in them)
         */
        void onVoiceCommand(Command command, float speed, String text);

        void onVoiceCommandNotRecognized();
    }
}
