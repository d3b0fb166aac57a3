/*
 * Stand-in for a board (the large screen the app shares to; a device, not served), written for this project.
 * Service names of the stand-ins. The board's names are the ones the app checks (ConnectManager.isSupport*);
 * the phone side's names (each crcp service's getServiceId) are the stand-ins' own, paired with the board's:
 * ".s" serves a feature and ".c" uses it, "sender"/"receiver" name the direction.
 */
package standin.board;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class ServiceIds {

    // Offered by the board and looked for by the app.
    /** The board plays the phone's screen (isSupportMirror). */
    public static final String VIDEO_MIRROR_C = "video_mirror.c";
    /** The board streams its own screen (isSupportRemoteController, with remote_input.s). */
    public static final String VIDEO_MIRROR_S = "video_mirror.s";
    /** The board takes touches and keys. */
    public static final String REMOTE_INPUT_S = "remote_input.s";
    /** The board shows photos it fetches (isSupportPhoto). */
    public static final String PHOTO_TRANSFER_S = "photo_transfer.s";
    /** The board plays media it fetches (isSupportMedia). */
    public static final String MEDIA_TRANSFER_S = "media_transfer.s";
    /** Files both ways (isSupportFileTransfer needs both). */
    public static final String FILE_TRANSFER_SENDER = "file_transfer.sender";
    public static final String FILE_TRANSFER_RECEIVER = "file_transfer.receiver";
    /** The board plays the phone's audio. */
    public static final String AUDIO_MIRROR_S = "audio_mirror.s";
    /** The board answers share requests (session audit). */
    public static final String SESSION_AUDIT_S = "session_audit.s";
    /** Both sides send and receive event notifications and offer device properties. */
    public static final String EVENT_NOTIFY_SENDER = "event_notify.sender";
    public static final String EVENT_NOTIFY_RECEIVER = "event_notify.receiver";
    public static final String DEVICE_INFO = "device_info";

    // The phone's side of the pairs above (the crcp stand-in's getServiceId values).
    /** MirrorSender: the phone's screen, played by the board's video_mirror.c. */
    public static final String PHONE_MIRROR_SENDER = "video_mirror.s";
    /** MirrorReceiver: the board's screen from video_mirror.s. */
    public static final String PHONE_MIRROR_RECEIVER = "video_mirror.c";
    public static final String PHONE_REMOTE_TOUCH = "remote_input.c";
    public static final String PHONE_PHOTO_BROWSE = "photo_transfer.c";
    public static final String PHONE_MEDIA_PLAY = "media_transfer.c";
    public static final String PHONE_AUDIO_CLIENT = "audio_mirror.c";
    public static final String PHONE_SESSION_AUDIT = "session_audit.c";

    /** What a board offers unless told otherwise. */
    public static final List<String> BOARD_DEFAULT = Collections.unmodifiableList(Arrays.asList(
            DEVICE_INFO, SESSION_AUDIT_S, VIDEO_MIRROR_C, VIDEO_MIRROR_S, REMOTE_INPUT_S, PHOTO_TRANSFER_S,
            MEDIA_TRANSFER_S, FILE_TRANSFER_SENDER, FILE_TRANSFER_RECEIVER, AUDIO_MIRROR_S, EVENT_NOTIFY_SENDER,
            EVENT_NOTIFY_RECEIVER));

    private ServiceIds() {
    }
}
