/*
 * Runs a dictation screen in which a continuous speech recognizer feeds partial and final results
 * into an editable text field. insertText filters, capitalizes and spaces each piece by looking at
 * up to ten characters before where it goes. Partial results keep overwriting the span tracked by
 * lastInsertStart and lastInsertLength until a final result closes that span with a newline.
 * Listening mutes the music stream and keeps the screen on; stopListening undoes both and runs on
 * errors, on pause, on session loads and when the auto-stop timer fires. Sessions are text files
 * in app-private storage, and onPause keeps a copy of the current name, text and caret in shared
 * preferences, which onResume reads to reopen the last text or start a new one.
 */
package com.cyrerix.cyrerix_personal;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.cyrerix.continuousspeechrecognitizer.AudioWaveView;
import com.cyrerix.continuousspeechrecognitizer.ContinuousSpeechRecognizer;
import com.cyrerix.continuousspeechrecognitizer.LanguageList;
import com.cyrerix.continuousspeechrecognitizer.SpeechRecognitionListener;
import com.cyrerix.text.TextFilter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;


public class MainActivity extends AppCompatActivity
        implements SpeechRecognitionListener,
        NavigationView.OnNavigationItemSelectedListener, CEditText.OnBackPressedListener,
        PickerDialogFragment.PickerDialogListener {

    /**
     * Endings after which a new piece needs no leading space; endsWithSpaceOrBracket matches them
     * as suffixes of the preceding text.
     */
    private static List<String> openingChars = Arrays.asList(" ", "\n", " (", " {", " [", "“", " '");
    /**
     * Starts that attach a new piece directly to the preceding text; startsWithPunctuation tests
     * them as prefixes of the result.
     */
    private static List<String> closingChars = Arrays.asList(" ", "\n", ".", ",", "?", "!", ":", ";", ")", "}", "]", "”", "'");
    /**
     * Endings after which the next piece may be capitalized; the emoticons are matched as whole
     * suffixes, like the single characters.
     */
    private static List<String> sentenceEnders = Arrays.asList("\n", ".", ":", "?", "!", ":-)", ":-(");
    private static List<String> pronounI = Arrays.asList("I ", "I'");
    private Menu menu;
    private String languageCode;
    private String languageName;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    private String[] sessionFiles;
    private LinearLayout buttonsContainer;
    private RelativeLayout topContainer;
    /**
     * Set in onCreate and again each time listening starts; true means the music stream was
     * already silent, so stopListening does not unmute it.
     */
    private Boolean volumeWasZero;
    private int savedVolume;
    private Boolean autoSaveMode;
    private Boolean openLastSession;
    private Boolean beepMode;
    private Boolean autoStopEnabled;
    private String sessionName;
    /**
     * True only on a launch with no saved instance state while 'was-last-activity-main' is true or
     * missing; onResume reads it once and then clears it.
     */
    public Boolean restoreLastSession;
    private Toolbar toolbar;
    private ProgressBar spinner;
    private AudioWaveView audioWave;
    private FloatingActionButton fabStart;
    private FloatingActionButton fabStop;
    private CEditText resultsEditor;


    private ContinuousSpeechRecognizer speechRecognizer;
    private PickerDialogFragment pickerDialog;


    private AudioManager audioManager = null;
    private LanguageList languageList = new LanguageList();
    /**
     * Created at the end of onCreate; every result restarts it and stopListening cancels it.
     */
    private CountDownTimer autoStopTimer = null;

    private Boolean muteWhileListening = true;
    /**
     * Start and length of the text written by the current run of partial results, which the next
     * partial deletes and rewrites.
     */
    private int lastInsertStart = 0;
    private int lastInsertLength = 0;
    /**
     * True when the next result starts a new span at the end of the text; a partial result sets it
     * false, and a final result or loadSession sets it true again.
     */
    private Boolean insertAtEnd = true;
    private Boolean keyboardShown = false;
    private Boolean permissionGranted = true;
    private int sessionCounter = 0;
    /**
     * Milliseconds without a result before auto-stop fires: 60000 ms is one minute, and the timer
     * ticks at half that.
     */
    private long autoStopDelay = 60000;



    /**
     * Deletes what's already been inserted for the last incomplete speech result and
     * inserts the new result instead. Returns the length of the inserted text.
     */
    private int insertText(String result, int insertStart, int replaceLength,
                           final Boolean allowCapitalize) {

        // Stays 0 when the span to replace runs past the current text, in which case nothing is
        // deleted or inserted.
        int insertLength = 0;

        // The replaced span must end inside the text; e.g. with 20 characters, start 15 and length
        // 8 would reach 23, so the whole step is skipped.
        if (resultsEditor.getText().toString().length() >= insertStart + replaceLength) {

            // delete previous occurrence:
            resultsEditor.getEditableText().delete(insertStart,
                    insertStart + replaceLength);

            // get a wider selection to check when we need spaces:
            String rangeSelect = resultsEditor.getText().toString().substring(
                    Math.max(0, insertStart - 10), insertStart);

            // A lone space is inserted as it is, bypassing the filters, the capitalization and the
            // leading-space logic.
            if (!result.equals(" ")) {

                // we're not inserting a space; apply regular filters:

                result = TextFilter.applyFilters(result);
                result = TextFilter.cleanUp(result);

                // Both flags are derived from rangeSelect, which is read after the old span was
                // deleted, so the partial text being replaced never affects them.
                Boolean firstLetterIsCapital;
                Boolean addSpaceAtStart;

                if (rangeSelect.length() == 0) {
                    // there is no preceding text, so don't insert a space,
                    // and do capitalize:
                    firstLetterIsCapital = true;
                    addSpaceAtStart = false;

                } else {
                    // there is some preceding text; determine whether we
                    // should capitalize, and whether we should insert a
                    // space at the start:

                    firstLetterIsCapital = endsWithSentenceEnd(rangeSelect);

                    // Example: preceding 'hello' with result 'world' gets ' world'; preceding
                    // 'hello ' or a result starting with ',' gets no added space.
                    if (endsWithSpaceOrBracket(rangeSelect) ||
                            startsWithPunctuation(result)) {

                        addSpaceAtStart = false;
                    } else {
                        addSpaceAtStart = true;
                    }
                }

                // Every caller in this class passes AppConfig.debugMode, so outside that mode the
                // first letter is lowered, except for starts listed in pronounI.
                if (firstLetterIsCapital && allowCapitalize) {
                    result = capitalizeFirst(result);
                } else {
                    result = decapitalizeFirst(result);
                }

                if (addSpaceAtStart) {
                    result = " " + result;
                }
            }

            // insert the replacement text:
            resultsEditor.getEditableText().insert(insertStart, result);
            // The count includes any added leading space; onPartialResult stores it so the next
            // partial deletes exactly this text.
            insertLength = result.length();
        }

        return insertLength;
    }

    /**
     * Prefix test: indexOf returning 0 means the word sits at the very start; an empty list gives
     * false.
     */
    private Boolean startsWithAny(String sourceNoTags, List<String> wordsList) {
        Boolean wordFound = false;
        for (String word : wordsList) {
            if (sourceNoTags.indexOf(word) == 0) {
                wordFound = true;
                break;
            }
        }
        return wordFound;
    }

    /**
     * Counts the characters a word-wise backspace removes. Only text after the last newline
     * counts; trailing spaces, if any, are the result on their own, otherwise the length of the
     * last space-separated word. Example: 'say hello' gives 5, 'say hello  ' gives 2, and text
     * ending in a newline gives 0.
     */
    private static int measureLastWord(String input) {
        int characterCount = 0;

        if (input.lastIndexOf("\n") != -1) {
            input = input.substring(input.lastIndexOf("\n") + 1);
        }
        while (input.length() > 0 &&
                input.substring(input.length() - 1).equals(" ")) {

            characterCount++;
            input = input.substring(0, input.length() - 1);
        }
        if (characterCount == 0) {
            // With no trailing spaces left, the last split element is the last word; an empty
            // input splits into one empty element, giving 0.
            String[] result = input.split(" ");
            characterCount = result[result.length-1].length();
        }
        return characterCount;
    }

    /**
     * Checks the cleaned-up text for each sentence ender as a suffix; indexOf starting at length
     * minus the ender's length can only find it at the very end. Example: 'done.' matches '.',
     * while 'done' matches nothing.
     */
    private Boolean endsWithSentenceEnd(String source) {
        Boolean result = false;

        source = TextFilter.cleanUp(source);

        int length = source.length();

        for (String sentenceEnd: sentenceEnders) {
            if (length >= sentenceEnd.length() &&
                    source.indexOf(sentenceEnd, source.length() - sentenceEnd.length()) != -1) {

                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Same suffix test over openingChars but on the raw text, so a trailing space or newline
     * counts.
     */
    private Boolean endsWithSpaceOrBracket(String source) {
        Boolean result = false;
        int length = source.length();

        for (String openingChar: openingChars) {
            if (length >= openingChar.length() &&
                    source.indexOf(openingChar, source.length() - openingChar.length()) != -1) {

                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Prefix test over closingChars; a result that starts with a space also matches, so no second
     * space is added in front of it.
     */
    private Boolean startsWithPunctuation(String source) {
        Boolean result = false;

        for (String closingChar : closingChars) {
            if (source.indexOf(closingChar) == 0) {
                result = true;
                break;
            }
        }
        return result;
    }


    /**
     * Upper-cases only the first character; empty input gives an empty string.
     */
    private String capitalizeFirst(String source) {

        String result;

        if (source.length() > 0) {
            if (source.length() > 1) {
                result = source.substring(0, 1).toUpperCase() + source.substring(1);
            } else {
                result = source.substring(0, 1).toUpperCase();
            }
        } else {
            result = "";
        }

        return result;
    }

    private String decapitalizeFirst(String source) {
        String result = source;

        if (source.length() > 0 && !startsWithAny(source, pronounI)) {
            if (source.length() > 1) {
                result = source.substring(0, 1).toLowerCase() + source.substring(1);
            } else {
                result = source.substring(0, 1).toLowerCase();
            }
        }

        return result;
    }


    /**
     * Starts recognition and switches the UI to listening: stop button shown, wave visible, hint
     * cleared, screen kept on. The stream is muted only if muting is on and the volume was not
     * already zero, and the auto-stop countdown begins. Needs audioManager and autoStopTimer, both
     * created in onCreate.
     */
    private void startListening() {

        speechRecognizer.startListening();

        fabStart.hide();
        fabStop.show();
        audioWave.setVisibility(View.VISIBLE);

        resultsEditor.setHint("");

        // The music volume is read before muting. stopListening uses it to decide whether to
        // unmute.
        savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        volumeWasZero = savedVolume == 0;

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (muteWhileListening && !volumeWasZero) {
            // ADJUST_MUTE exists from API level 23; older versions use setStreamMute instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
            }
            else {
                audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
            }
        }
        autoStopTimer.start();
    }


    /**
     * Returns the UI and audio to the idle state. It can run when not listening, since the
     * recognizer is stopped only while active; onError, onPause, loadSession, the stop button and
     * the timer all lead here.
     */
    private void stopListening() {

        if (speechRecognizer.isListening()) {
            speechRecognizer.stopListening();
        }

        audioWave.setIsOn(false);
        audioWave.setVisibility(View.GONE);

        fabStart.show();
        fabStop.hide();
        spinner.setVisibility(View.GONE);

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Unmutes whenever the volume read at the last start, or in onCreate, was non-zero, which
        // mirrors the mute done in startListening.
        if (!volumeWasZero) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
            }
            else {
                audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
            }
        }

        if (autoStopTimer != null) {
            autoStopTimer.cancel();
        }

    }


    // when onBeginSpeech occurs:
    private void showListeningState() {
        // Turns the wave on in the active colour and hides the spinner shown by showLoadingState.
        audioWave.setIsOn(true);
        audioWave.setOnColor(0xffff5715);
        spinner.setVisibility(View.GONE);
    }

    // when onReady occurs:
    private void showLoadingState() {
        audioWave.setIsOn(false);
        spinner.setVisibility(View.VISIBLE);
    }

    /**
     * Mark buttons use their visible text as the mark sent to the recognizer.
     */
    public String getButtonLabel (Button button) {
        return button.getText().toString();

    }

    @Override
    public void onAmplitude(float amplitude) {
        // 0 = not speaking, 10 = loudest speaking

        if (amplitude <= 0) {
            audioWave.setAmplitudeNormalized(0);
        } else {
            audioWave.setAmplitudeNormalized(amplitude / 10);
        }
    }

    @Override
    public void onError(int code) {
        String errorMessage = ContinuousSpeechRecognizer.getErrorText(code);

        stopListening();

        Toast.makeText(this, errorMessage,
                Toast.LENGTH_LONG).show();
    }

    @Override
    public void onItemPicked(int pickerType, int itemIndex) {

        // Type 1 is the language picker and type 2 the session picker, as showLanguagePicker and
        // openSessionPicker set them.
        switch (pickerType) {
            case 1:
                setLanguage(LanguageList.getLanguageCodes()[itemIndex],
                        LanguageList.getLanguageNames()[itemIndex]);
                break;
            case 2:
                if (itemIndex != 0) {
                    String fileContent;

                    String selectedSessionName =
                            sessionFiles[itemIndex].split(",")[0];

                    // readFile appends a newline after every line it reads, so any non-empty
                    // loaded text ends with one.
                    fileContent = readFile(selectedSessionName + ".txt");
                    // readFile reports failure with this exact string instead of throwing.
                    if (!fileContent.equals("ERROR-OPENING-FILE")) {
                        loadSession(sessionFiles[itemIndex],
                                fileContent, fileContent.length());
                    } else {
                        Toast.makeText(this,
                                "Oops, it seems like the file is corrupted...",
                                Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
    }

    @Override
    public void onPartialResult(String fragment) {

        int insertStart;

        if (insertAtEnd) {
            int resultsLength = resultsEditor.getText().toString().length();
            resultsEditor.setSelection(resultsLength);

            insertStart = resultsEditor.getSelectionEnd();
            lastInsertLength = insertText(fragment, insertStart, 0,
                    AppConfig.debugMode);
        } else {
            lastInsertLength = insertText(fragment, lastInsertStart,
                    lastInsertLength, AppConfig.debugMode);
            insertStart = lastInsertStart;
        }
        lastInsertStart = insertStart;
        // Later partials now replace this span until onResult or loadSession sets the flag back.
        insertAtEnd = false;

        // Restarting on each result means auto-stop only fires after autoStopDelay passes with no
        // result at all.
        if (autoStopTimer != null) {
            autoStopTimer.cancel();
        }
        autoStopTimer.start();
    }

    @Override
    public void onResult(String result, float score) {
        int resultsLength = resultsEditor.getText().toString().length();
        resultsEditor.setSelection(resultsLength);

        // A newline is in openingChars, so the next piece after a final result gets no leading
        // space.
        result = result + "\n";
        int insertStart;

        if (insertAtEnd) {
            insertStart = resultsEditor.getSelectionEnd();
            insertText(result, insertStart, 0, AppConfig.debugMode);
        } else {
            insertText(result, lastInsertStart, lastInsertLength, AppConfig.debugMode);
        }
        lastInsertLength = 0;
        insertAtEnd = true;

        if (autoStopTimer != null) {
            autoStopTimer.cancel();
        }
        autoStopTimer.start();
    }

    /**
     * Sends the language to the recognizer, saves code and name, and shows the part of the code
     * before '-' as the menu title, e.g. 'en-US' shows 'en'. Needs menu to be set, so the first
     * call comes from onCreateOptionsMenu.
     */
    public void setLanguage(String newLanguageCode, String newLanguageName) {
        speechRecognizer.setLanguage(newLanguageCode);

        prefsEditor.putString("languageCode", newLanguageCode);
        prefsEditor.putString("languageName", newLanguageName);
        prefsEditor.commit();

        MenuItem menuItem =
                menu.findItem(R.id.language);
        menuItem.setTitle(newLanguageCode.split("-")[0]);
    }

    /**
     * Replaces the editor text with a session's content. sessionFilePlus may be a picker entry
     * such as 'Log-3, ' followed by a date, since only the part before the first comma becomes the
     * name.
     */
    public void loadSession(String sessionFilePlus, String sessionContent,
                            int caretPosition) {

        stopListening();

        // A span of partial results left open (by a mark tapped while not listening, or an error)
        // belongs to the outgoing text: it is closed, and the recognizer forgets it.
        speechRecognizer.destroy();
        insertAtEnd = true;

        // setSelection rejects a position past the end, so the caret is clamped; e.g. content of
        // 12 characters with caret 30 gives 12.
        if (sessionContent.length() <= caretPosition) {
            caretPosition = sessionContent.length();
        }

        String loadedSessionName = sessionFilePlus.split(",")[0];

        // Runs before setText and before sessionName changes, so the outgoing text is written
        // under the outgoing name.
        if (autoSaveMode && resultsEditor.getText().toString().length() > 0) {
            saveSession();
        }


        resultsEditor.setText(sessionContent);
        sessionName = loadedSessionName;

        resultsEditor.setSelection(caretPosition);

        toolbar.setTitle(loadedSessionName);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.nav_new) {
            newSession();
        } else if (id == R.id.nav_open) {
            openSessionPicker();
        } else if (id == R.id.nav_manage) {
            startActivity(new Intent(MainActivity.this, Settings.class));
        } else if (id == R.id.nav_share) {
            shareAppLink();
        } else if (id == R.id.nav_send) {
            shareText();
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }


    /**
     * Default session names; e.g. counter 3 gives 'Log-3', which saveSession stores as
     * 'Log-3.txt'.
     */
    public String getLogName(int logNumber) {
        return "Log-" + logNumber;
    }

    /**
     * Reads an app-private file as UTF-8 line by line, adding a newline after each line, so any
     * '\r\n' endings come back as '\n'. Any failure, including a missing file, returns the marker
     * 'ERROR-OPENING-FILE'.
     */
    public String readFile(String fileName) {

        String fileContent = "";

        try {
            FileInputStream fis = openFileInput(fileName);
            InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
            BufferedReader bufferedReader = new BufferedReader(isr);
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            bufferedReader.close();
            fileContent = sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            fileContent = "ERROR-OPENING-FILE";
        }

        return fileContent;
    }


    /**
     * Called when the speech recognition engine is ready to receive speech input.
     */
    @Override
    public void onReady() {
        // The spinner stays visible until onBeginSpeech switches the view to the listening state.
        showLoadingState();
    }

    @Override
    public void onEditorBackPressed() {
        buttonsContainer.setVisibility(View.VISIBLE);
        topContainer.invalidate();
    }

    public void handleBackspaceButtonClick(View view) {
        if (view instanceof Button) {
            Button hitButton = (Button) view;
        }
    }

    /**
     * The tapped button's label is passed to the recognizer as a mark.
     */
    public void handleMarkButtonClick(View view) {
        if (view instanceof Button) {
            Button hitButton = (Button) view;

            speechRecognizer.addMark(getButtonLabel(hitButton));
        }
    }


    /**
     * Deletes the word or run of spaces just before the caret, looking at most ten characters
     * back. A result of 0, e.g. right after a newline, or of 10, where the word may continue past
     * the window, sends one DEL key event instead. Example: 'say hello' with the caret at the end
     * loses 'hello'.
     */
    public void deleteWordBeforeCaret() {
        int horizontalCaretPosition = resultsEditor.getSelectionEnd();

        String rangeSelect = resultsEditor.getText().toString().
                substring(Math.max(0, horizontalCaretPosition - 10),
                        horizontalCaretPosition);

        int previousWordLength = measureLastWord(rangeSelect);

        if (previousWordLength > 0 && previousWordLength < 10) {
            resultsEditor.getEditableText().
                    delete(Math.max(0, horizontalCaretPosition - previousWordLength),
                            horizontalCaretPosition);

        } else {
            resultsEditor.dispatchKeyEvent(
                    new KeyEvent(KeyEvent.ACTION_DOWN,
                            KeyEvent.KEYCODE_DEL));
        }
    }


    /**
     * Sends the whole text, with a newline put in front, to any app that accepts ACTION_SEND with
     * plain text.
     */
    public void shareText() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        String msg = resultsEditor.getText().toString();
        msg = "\n" + msg;
        sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
        sendIntent.setType("text/plain");
        startActivity(sendIntent);
    }

    /**
     * The shared link is built from this app's package name.
     */
    public void shareAppLink() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        String appLink =
                "I thought you might like this app: https://play.google.com/store/apps/details?id=" + getPackageName();
        sendIntent.putExtra(Intent.EXTRA_TEXT, appLink);
        sendIntent.setType("text/plain");
        startActivity(sendIntent);
    }

    /**
     * Called when the engine detects the user has begun speaking. This is
     * called before any results are available.
     */
    @Override
    public void onBeginSpeech() {
        showListeningState();
    }


    /**
     * Greys the wave once speech ends; showListeningState restores the active colour when speech
     * begins again.
     */
    public void setWaveInactive() {
        audioWave.setOnColor(Color.GRAY);
    }

    @Override
    public void onEndSpeech () {
        setWaveInactive();
    }


    /**
     * Hides the soft keyboard and shows the button row again, redrawing the top container only
     * when the row was hidden.
     */
    public void hideKeyboardAndShowButtons() {

        InputMethodManager imm = (InputMethodManager)getSystemService(
                INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(resultsEditor.getWindowToken(), 0);

        if (buttonsContainer.getVisibility() == View.GONE) {
            buttonsContainer.setVisibility(View.VISIBLE);
            topContainer.invalidate();
        }

        keyboardShown = false;
    }

    /**
     * If drawer is open, close it, else do the default back action.
     */
    @Override
    public void onBackPressed() {

        // The button row is shown on every back press, whether or not the drawer was open.
        buttonsContainer.setVisibility(View.VISIBLE);
        topContainer.invalidate();

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here: views and preferences come before the permission state, language,
        // recognizer and editor, then volume, session counter and preference flags, and the
        // auto-stop timer last, since later steps read fields set by earlier ones.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        MobileAds.initialize(getApplicationContext(), getString(R.string.banner_ad_unit_id));

        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        if (AppConfig.fullScreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        fabStart = (FloatingActionButton) findViewById(R.id.fab);
        fabStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startOrPauseListener(view);

            }
        });

        fabStop = (FloatingActionButton)findViewById(R.id.fab_stop);

        fabStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startOrPauseListener(view);

            }
        });

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);

        drawer.setDrawerListener(toggle);
        toggle.syncState();

        // setDrawerListener holds a single listener, so this one takes the place of the toggle; it
        // hides the keyboard and shows the buttons as soon as the drawer starts settling.
        drawer.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override public void onDrawerStateChanged(int newState) {
                if(newState == DrawerLayout.STATE_SETTLING){
                    hideKeyboardAndShowButtons();
                }

            }
            @Override
            public void onDrawerOpened(View drawerView) { }
            @Override
            public void onDrawerSlide(View drawerView, float horizontalPosition) {
            }
            @Override
            public void onDrawerClosed(View drawerView) { }
        });

        NavigationView navigationView =
                (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);


        spinner = (ProgressBar)findViewById(R.id.spinner);
        audioWave = (AudioWaveView) findViewById(R.id.audioWaveView);
        buttonsContainer = (LinearLayout)findViewById(R.id.buttonsContainer);
        topContainer = (RelativeLayout)findViewById(R.id.topContainer);


        // Get reference to user preferences stored in the device:
        prefs = getApplicationContext().getSharedPreferences(
                "user-preferences", MODE_PRIVATE);
        prefsEditor = prefs.edit();


        // Get permission to record audio (if necessary):
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {

            permissionGranted = false;

            // Request code 1 is the one onRequestPermissionsResult handles; permissionGranted
            // stays false until the answer arrives.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    1);

        } else {
            permissionGranted = true;
        }

        // Initialize settings:
        languageCode = prefs.getString("languageCode", "en-US");
        languageName = prefs.getString("languageName", "English-US");


        // Initialize speech recognition:
        speechRecognizer = new ContinuousSpeechRecognizer(this, this, languageCode,
                true, true);

        // Initialize text field and listener:
        resultsEditor = (CEditText)findViewById(R.id.finalResults);
        resultsEditor.setListener(this);


        // Gives volumeWasZero a value before any listening starts, since stopListening, also
        // called from onPause, reads it.
        savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        volumeWasZero = savedVolume == 0;

        // Zero means no session has ever been created; onResume then starts a new one.
        sessionCounter = prefs.getInt("lastSessionCounter", 0);

        // Deal with preferences:
        loadPreferences();


        if (savedInstanceState == null &&
                prefs.getBoolean("was-last-activity-main", true)) {

            restoreLastSession = true;
        } else {
            restoreLastSession = false;
        }

        // Fires once autoStopDelay passes without a restart, and onTick does nothing. It stops
        // listening only when auto-stop is enabled and the recognizer is still active.
        autoStopTimer = new CountDownTimer(autoStopDelay, autoStopDelay/2) {
            @Override
            public void onTick(long millisUntilFinished) {

            }
            @Override
            public void onFinish() {
                if (autoStopEnabled && speechRecognizer.isListening()) {
                    stopListening();
                }
            }
        };
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // Stored before setLanguage because setLanguage writes the language title into this menu.
        this.menu = menu;
        setLanguage(languageCode, languageName);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Any menu choice first stops active listening through the same path as the stop button;
        // the toolbar language item and the change-language item both open the picker.
        if (speechRecognizer.isListening()) {
            startOrPauseListener(fabStart);
        }

        switch (item.getItemId()) {
            case R.id.language:
                showLanguagePicker();
                break;

            case R.id.change_language:
                showLanguagePicker();
                break;

            case R.id.menu_new:
                newSession();
                break;

            case R.id.send_text:
                shareText();
                break;

            case R.id.menu_save:
                saveSession();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Stops listening and stores the current session in the preferences.
     */
    @Override
    public void onPause () {

        super.onPause();

        stopListening();

        // The recognizer is destroyed on every pause, after listening has been stopped.
        speechRecognizer.destroy();

        if (autoSaveMode) {
            saveSession();
        }

        // These keys are read back by onCreate and onResume: counter, caret, name and text of the
        // session being left.
        prefsEditor.putInt("lastSessionCounter", sessionCounter);

        prefsEditor.putInt("caret-position", resultsEditor.getSelectionEnd());

        prefsEditor.putString("lastSessionName", sessionName);
        prefsEditor.putString("lastSessionContent", resultsEditor.getText().toString());

        // Written true on every pause; onCreate reads it to set restoreLastSession.
        prefsEditor.putBoolean("was-last-activity-main", true);
        prefsEditor.commit();

    }

    /**
     * Called with the result of a permission request.
     *
     * @param requestCode 1 means record audio
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {

        // Only request code 1 is handled; any other code leaves permissionGranted as it was.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission was granted
                    permissionGranted = true;

                } else {
                    // Permission denied
                    permissionGranted = false;
                }
            }
        }
    }

    @Override
    public void onRestoreInstanceState (Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    public void onResume() {

        super.onResume();

        // Preferences are reloaded first because openLastSession decides which branch runs below.
        loadPreferences();

        // A new session starts when none was ever created, or on a fresh launch with 'open last
        // session' off; otherwise the name, text and caret saved by onPause are loaded, with the
        // caret defaulting to the end of the text.
        if (sessionCounter == 0 ||
                (restoreLastSession && !openLastSession)) {

            newSession();

        } else {

            String fileContent = prefs.getString("lastSessionContent", "");

            loadSession(
                    prefs.getString("lastSessionName", ""),
                    fileContent,
                    prefs.getInt("caret-position", fileContent.length())
            );
        }

        // Cleared so later resumes in the same activity always reload the copy saved by onPause.
        restoreLastSession = false;

    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        savedState.putBoolean("state-app-has-never-been-loaded", false);

        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedState);

    }

    public void showLanguagePicker() {

        // Type 1 sends the chosen index to setLanguage in onItemPicked, which looks up the code
        // and name at that same position in LanguageList.
        pickerDialog = new PickerDialogFragment();
        pickerDialog.setPickerType(1);
        pickerDialog.setTitle("Select Language");
        pickerDialog.setItems(LanguageList.getLanguageNames());
        pickerDialog.show(
                getSupportFragmentManager(), "languagePickerDialog");
    }

    /**
     * Starts a new, empty session named after the next log number.
     */
    public void newSession() {

        // The counter grows before naming, e.g. 2 becomes 3 and the session is 'Log-3'; onPause
        // saves the new value.
        sessionCounter = sessionCounter + 1;

        loadSession(getLogName(sessionCounter), "", 0);




        // Set after loadSession; startListening clears this hint again.
        resultsEditor.setHint(R.string.hint);
    }

    /**
     * Writes the editor text to the session's '.txt' file in app-private storage, replacing its
     * contents. A file is written when the name is set and the text is non-empty or the file
     * already exists, so clearing a saved session stores empty text, while an empty new session
     * creates no file. Errors are only logged.
     */
    public void saveSession() {


        String fileName = sessionName + ".txt";

        if (sessionName != null &&
                (getFileStreamPath(fileName).exists() ||
                        resultsEditor.getText().toString().length() > 0)) {

            try {
                FileOutputStream outputStream = openFileOutput(fileName, Context.MODE_PRIVATE);
                outputStream.write(resultsEditor.getText().toString().getBytes());
                outputStream.close();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the session list newest first. Auto-save stores the current text beforehand so its
     * file is listed with a fresh time. Two passes over the sorted files first count the '.txt'
     * files other than 'null.txt' to size sessionFiles, then fill it after a first 'Back to
     * Current' entry.
     */
    public void openSessionPicker() {

        if (autoSaveMode) {
            saveSession();
        }

        File[] files = getFilesDir().listFiles();

        // With zero or one file there is nothing to order, so sorting is skipped.
        if (files != null && files.length > 1) {
            // newest first
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File f1, File f2) {
                    return Long.compare(f2.lastModified(), f1.lastModified());
                }
            });
        }

        int numberOfRealSessions = 0;
        for (int i = 0; i < files.length; i++) {
            if (files[i].getName().endsWith(".txt") && !files[i].getName().equals("null.txt")) {
                numberOfRealSessions++;
            }
        }

        sessionFiles = new String[numberOfRealSessions + 1];

        sessionFiles[0] = "Back to Current";

        SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM");

        int index = 1;
        for (int i = 0; i < files.length; i++) {
            if (files[i].getName().endsWith(".txt") &&
                    !files[i].getName().equals("null.txt")) {

                // The file's modification time is shown as day and short month name.
                String dateCreated = sdf.format(files[i].lastModified());

                // The entry is the file name without its extension plus ', ' and the date; e.g.
                // 'Log-3.txt' gives 'Log-3, ' followed by the date, and onItemPicked splits at
                // that comma.
                sessionFiles[index] =
                        files[i].getName().split(".txt")[0] + ", " + dateCreated;

                index += 1;
            }
        }

        pickerDialog = new PickerDialogFragment();
        // Type 2 sends the chosen index back to onItemPicked, which reads sessionFiles at the same
        // position.
        pickerDialog.setPickerType(2);
        pickerDialog.setTitle("Open File...");
        pickerDialog.setItems(sessionFiles);
        pickerDialog.show(
                getSupportFragmentManager(), "filesPickerDialog");
    }

    /**
     * Hides the button row and toggles the soft keyboard, which hides it instead if it is already
     * shown.
     */
    public void showKeyboard(View view) {

        if (buttonsContainer.getVisibility() == View.VISIBLE) {
            buttonsContainer.setVisibility(View.GONE);
        }

        InputMethodManager imm = (InputMethodManager)
                getSystemService(INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,0);

        keyboardShown = true;
    }

    /**
     * Starts or stops listening, asking for the recording permission if needed.
     */
    public void startOrPauseListener(View view) {

        // The same button path both starts and stops; without permission nothing starts, and the
        // user is told how to grant it.
        if (speechRecognizer.isListening()) {
            stopListening();
        } else {

            // If permission has been granted, turn on recording:
            if (permissionGranted) {
                startListening();

                // Permission has been denied before, so ask again:
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.RECORD_AUDIO)) {

                // After OK, the system permission request is shown again with code 1; listening
                // does not start until the button is pressed again once permission is granted.
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setMessage("Please grant permissions first. We can't listen to your speech without it.");
                builder.setCancelable(true);
                builder.setPositiveButton(
                        "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Ask for permission:
                                ActivityCompat.requestPermissions(MainActivity.this,
                                        new String[]{Manifest.permission.RECORD_AUDIO},
                                        1);

                                dialog.cancel();
                            }
                        });

                builder.setNegativeButton(
                        "Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                dialog.cancel();
                            }
                        });

                AlertDialog alertDialog = builder.create();
                alertDialog.show();

                // Permission has been denied AND the user has clicked on
                // "Never ask again". This is necessary because shouldShowRequestPermissionRationale
                // returns true if the user has denied permission in the past
                // but has not clicked on "Never ask again"
            } else {

                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setMessage("You need to grant recording permission first. In order to do that, please go to the app's info (within Settings/Apps/Dictapad), and change it there.");
                builder.setCancelable(true);
                builder.setPositiveButton(
                        "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        }
    }

    /**
     * Reads the settings flags; onCreate and every onResume call it, so values changed while the
     * activity was paused apply on return. Defaults: auto-save, open-last-session and beep off,
     * auto-stop on.
     */
    public void loadPreferences() {

        autoSaveMode = prefs.getBoolean("auto-save-mode", false);
        openLastSession = prefs.getBoolean("open-last-session-mode", false);
        beepMode = prefs.getBoolean("beep-mode", false);

        autoStopEnabled =
                prefs.getBoolean("PREFERENCES_KEY_ENABLE_AUTO_STOP", true);
    }

    public void triggerBackspace(View view) {
        // The word-wise backspace runs whatever view was clicked.
        deleteWordBeforeCaret();
    }
}
