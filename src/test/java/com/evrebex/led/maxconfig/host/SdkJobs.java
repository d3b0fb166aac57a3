/*
 * Drives the SDK's photo, media and file-transfer managers step by step and records every callback
 * as a line in one shared list. The job methods (photo, media, send, receive) each call beginStep
 * first, then fetch a manager whose listener feeds line, and then call await so they only move on
 * after a callback of that step arrives. The stepStart field marks where the current step's lines
 * begin; without it, a line from an earlier job could satisfy the next wait at once. The connect
 * and compare methods are static helpers that link a phone to a board and compare files byte by
 * byte.
 */
package com.evrebex.led.maxconfig.host;

import android.net.Uri;

import com.evrebex.maxhub.screensharesdk.ScreenShare;
import com.evrebex.maxhub.screensharesdk.common.base.BaseFileInfo;
import com.evrebex.maxhub.screensharesdk.fileshare.FileTransferReceiverManager;
import com.evrebex.maxhub.screensharesdk.fileshare.FileTransferSenderManager;
import com.evrebex.maxhub.screensharesdk.fileshare.model.FileInfoWrapper;
import com.evrebex.maxhub.screensharesdk.media.MediaCastManager;
import com.evrebex.maxhub.screensharesdk.media.MediaExitReason;
import com.evrebex.maxhub.screensharesdk.photo.PhotoCastManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import standin.board.Board;
import standin.board.BoardCast;

/**
 * The SDK's public calls for casting and file transfer, as an app's screen makes them with files the person picked
 * (no Flutter call reaches them): used by the start's --photo, --media, --send and --receive options and by the
 * tests. Each listener callback is one line ("photo: onPhotoSuccess", ...), recorded in {@link #lines}.
 */
public class SdkJobs {
    /**
     * Single calls on the list are locked, but streaming over it is not, so await takes the list's
     * lock itself while it scans.
     */
    public final List<String> lines = Collections.synchronizedList(new ArrayList<>());
    private final Consumer<String> out;
    /** Where the lines of the job step under way begin: {@link #await} looks no further back. */
    private volatile int stepStart;

    public SdkJobs(Consumer<String> out) {
        this.out = out;
    }

    /**
     * Records the line before printing it, so anything polling lines sees it no later than the
     * printed output.
     */
    void line(String l) {
        lines.add(l);
        out.accept(l);
    }

    /** Waits (running the main looper) until a callback line of this step starts with one of the prefixes. */
    public boolean await(long ms, String... prefixes) {
        // With stepStart 5 and lines "a" to "g", only "f" and "g" are tested. A line matches if it
        // begins with any of the prefixes, and the boolean that DartSide.waitFor gives back tells
        // the caller whether one did.
        return DartSide.waitFor(() -> { synchronized (lines) { return lines.stream().skip(stepStart).anyMatch(l -> Arrays.stream(prefixes).anyMatch(l::startsWith)); } }, ms);
    }

    private void beginStep() {
        // Must run before the step's first SDK call, or a callback arriving early would fall
        // before the mark and be skipped.
        stepStart = lines.size();
    }

    /**
     * Each callback builds its line when it fires, so the status in it is the manager's status at
     * that moment.
     */
    public PhotoCastManager photoManager() {
        PhotoCastManager pm = ScreenShare.getInstance().getPhotoCastManager();
        pm.setOnPhotoCastManagerListener(new PhotoCastManager.OnPhotoCastManagerListener() {
            @Override public void onPhotoSuccess() { line("photo: onPhotoSuccess, status " + pm.getMediaStatus()); }
            @Override public void onPhotoFail() { line("photo: onPhotoFail"); }
            @Override public void onOutOfRange(int index) { line("photo: onOutOfRange " + index); }
            @Override public void onScale(double w, double h, double dpi) { line("photo: onScale " + w + " " + h + " " + dpi); }
            @Override public void onRequestDenied() { line("photo: onRequestDenied"); }
            @Override public void onExit() { line("photo: onExit"); }
            @Override public void onSessionAuditError() { line("photo: onSessionAuditError"); }
        });
        return pm;
    }

    /** Casts a photo, zooms in on its centre, and leaves. */
    public void photo(File file) {
        beginStep();
        PhotoCastManager pm = photoManager();
        BaseFileInfo info = new BaseFileInfo(3, Uri.fromFile(file), file.getName());
        info.setSize(file.length());
        info.setCacheFilePath(file.getAbsolutePath());
        pm.requestPhotoShow(info);
        // On a timeout the zoom is skipped, but the browse is still exited below.
        if (await(15000, "photo: onPhotoSuccess", "photo: onPhotoFail")) {
            pm.requestPhotoScaleChange(0.5, 0.5, 2.0);
            await(5000, "photo: onScale");
        }
        pm.exitPhotoBrowse();
        line("photo: exitPhotoBrowse, status " + pm.getMediaStatus());
    }

    public MediaCastManager mediaManager() {
        MediaCastManager mm = ScreenShare.getInstance().getMediaCastManager();
        mm.setMediaCastManagerListener(new MediaCastManager.OnMediaCastManagerListener() {
            @Override public void onMediaPlay() { line("media: onMediaPlay, status " + mm.getMediaStatus()); }
            @Override public void onMediaPause() { line("media: onMediaPause, status " + mm.getMediaStatus()); }
            @Override public void onMediaPlayTime(int playTime) { line("media: onMediaPlayTime " + playTime); }
            @Override public void onMediaFail() { line("media: onMediaFail"); }
            @Override public void onExit(MediaExitReason reason) { line("media: onExit " + reason + ", status " + mm.getMediaStatus()); }
            @Override public void onRequestDenied() { line("media: onRequestDenied"); }
            @Override public void onOutOfRange() { line("media: onOutOfRange"); }
            @Override public void onSessionAuditError() { line("media: onSessionAuditError"); }
        });
        return mm;
    }

    /** The media file as a phone's media library describes it: type (1 video, 2 audio), size, length. */
    public static BaseFileInfo mediaInfo(File file) throws IOException {
        // The check is on the lowercased name: "Song.MP3" counts as audio (type 2), while
        // "clip.mp4" or an unknown extension counts as video (type 1).
        boolean audio = file.getName().toLowerCase().matches(".*\\.(mp3|aac|wav|m4a|ogg|flac|opus)$");
        BaseFileInfo info = new BaseFileInfo(audio ? 2 : 1, Uri.fromFile(file), file.getName());
        info.setSize(file.length());
        // Reads the whole file into memory to work out the length in milliseconds.
        info.setDuration(BoardCast.mp4LengthMs(Files.readAllBytes(file.toPath())));
        return info;
    }

    /** Casts a media file, lets it play, pauses, plays, turns the volume up and down, seeks to the middle, exits. */
    public void media(File file) throws IOException {
        beginStep();
        MediaCastManager mm = mediaManager();
        mm.requestMediaShow(mediaInfo(file));
        // The later waits' results are ignored: the sequence goes on even if, for example, no
        // pause callback arrives.
        if (await(15000, "media: onMediaPlay", "media: onMediaFail")) {
            await(2500, "media: onMediaPlayTime");
            mm.sendPausePlay();
            await(5000, "media: onMediaPause");
            mm.sendStartPlay();
            mm.sendAddSound();
            mm.sendMinusSound();
            mm.sendMediaProgress(0.5);
            // Gives the play, volume and seek commands time to produce callbacks before the exit.
            DartSide.waitFor(() -> false, 1500);
        }
        mm.exitMediaShow();
        line("media: exitMediaShow, status " + mm.getMediaStatus());
    }

    public FileTransferSenderManager senderManager() {
        FileTransferSenderManager sm = ScreenShare.getInstance().getFileTransferSenderManager();
        sm.setFileTransferSenderManagerListener(new FileTransferSenderManager.FileTransferSenderManagerListener() {
            @Override public void onRequestRefused() { line("send: onRequestRefused"); }
            @Override public void onRequestAgreed() { line("send: onRequestAgreed"); }
            @Override public void onSendingError(String path, int code) { line("send: onSendingError " + path + " " + code); }
            @Override public void onSendingProgressUpdated(String path, double p) { line("send: onSendingProgressUpdated " + path + " " + p); }
            @Override public void onSendingStateChanged(String path, int state) { line("send: onSendingStateChanged " + path + " " + state); }
            @Override public void onSendingFinished(boolean hasError) { line("send: onSendingFinished hasError=" + hasError); }
        });
        return sm;
    }

    /** Sends the files to the board; with a board, says whether each copy in its folder is identical. */
    public void send(List<File> files, Board board) throws IOException {
        beginStep();
        List<Uri> uris = new ArrayList<>();
        files.forEach(f -> uris.add(Uri.fromFile(f)));
        senderManager().sendFiles(uris);
        // Stops on the finish or on a refusal, whichever comes first, or after 30 s; the extra 300
        // ms then lets trailing callbacks land.
        await(30000, "send: onSendingFinished", "send: onRequestRefused");
        DartSide.waitFor(() -> false, 300);
        for (File f : files) {
            // With a null board this writes no lines at all.
            if (board != null) line("send: copy on the board " + compare(f, new File(board.files().dir(), f.getName())));
        }
    }

    /** The receiving side, answering each offer as the person does: "agree", "refuse" or "cancel". */
    public FileTransferReceiverManager receiverManager(String answer, File saveDir) throws IOException {
        FileTransferReceiverManager rm = ScreenShare.getInstance().getFileTransferReceiverManager();
        rm.setFileTransferReceiverManagerListener(new FileTransferReceiverManager.FileTransferReceiverManagerListener() {
            @Override public void onAcceptRequest(List<FileInfoWrapper> list) {
                List<String> paths = new ArrayList<>();
                list.forEach(w -> paths.add(w.getFilepath()));
                line("receive: onAcceptRequest " + paths + ", " + answer);
                // Any answer other than "agree" or "refuse", a misspelling included, cancels the
                // files.
                if (answer.equals("agree")) rm.agreeRequest(list);
                else if (answer.equals("refuse")) rm.refuseRequest();
                else rm.cancelReceiveFile(list);
            }
            @Override public void onCancelBeforeResponse() { line("receive: onCancelBeforeResponse"); }
            @Override public void onReceivedError(String path, int code) { line("receive: onReceivedError " + path + " " + code); }
            @Override public void onReceivedProgressUpdated(String path, double p) { line("receive: onReceivedProgressUpdated " + path + " " + p); }
            @Override public void onReceivedStateChanged(String path, int status, String savePath) {
                line("receive: onReceivedStateChanged " + path + " " + status + " " + savePath);
            }
            @Override public void onReceivedFinished(boolean hasError) { line("receive: onReceivedFinished hasError=" + hasError); }
        });
        // The listener is in place before the folder is set; saved copies are looked for in this
        // folder later.
        rm.setSaveDir(saveDir.getAbsolutePath());
        return rm;
    }

    /** The board offers the files to the phone; the person agrees (or refuses); says whether each copy is identical. */
    public void receive(List<File> files, String answer, Board board) throws IOException {
        beginStep();
        receiverManager(answer, saveDir());
        // Needs a non-null board, and the files are offered once for each of its sessions.
        for (String sid : board.sessions()) board.files().offer(sid, files);
        if (answer.equals("agree")) {
            await(30000, "receive: onReceivedFinished");
            line("receive: media scan of " + ShadowMediaScannerConnection.getSavedPaths());
            for (File f : files) line("receive: saved copy " + compare(f, new File(saveDir(), f.getName())));
        } else {
            // On a refusal or a cancel no finish callback is awaited; instead the board's own log
            // is watched for up to 5 s.
            DartSide.waitFor(() -> board.log().stream().anyMatch(l -> l.contains("phone refused") || l.contains("phone cancelled")), 5000);
        }
    }

    public static File saveDir() {
        // Names a subfolder of the app's external files folder without creating it.
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "received");
    }

    /** Connects to the board by its QR code, with the phone on the board's Wi-Fi. */
    public static DartSide connect(Board board) {
        // Puts the phone on the Wi-Fi network "BoardAP" before the connect call is made.
        Start.phoneWifi("BoardAP");
        DartSide dart = new DartSide(l -> { });
        Map<String, Object> args = new HashMap<>();
        args.put("qrcodeInfo", board.qrContent());
        // Passes both the board's QR text and isApPriority set to false, and allows the call up to
        // 15 s.
        args.put("isApPriority", false);
        dart.call("share/connect", args, 15000);
        return dart;
    }

    static String compare(File original, File copy) throws IOException {
        // A missing copy yields "<copy path> missing" with no size.
        if (!copy.exists()) return copy + " missing";
        // Both files are read whole and compared byte for byte; the size shown is the copy's.
        boolean same = Arrays.equals(Files.readAllBytes(original.toPath()), Files.readAllBytes(copy.toPath()));
        return copy + " " + (same ? "identical to " : "differs from ") + original + " (" + copy.length() + " bytes)";
    }
}
