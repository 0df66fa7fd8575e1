package uk.co.tallevel.fliplayer.view.video;

import uk.co.tallevel.fliplayer.util.Utils;

/**
 * One video item of a feed; type is "News" or "Highlights". Times are epoch milliseconds and the
 * length is in seconds.
 */
public class VideoHighlight {
    /**
     * The unique key of the stored table; a stored item with the same value is replaced.
     */
    private String video_id;
    private String title;
    private String body;
    private long created;
    private long valid;
    private long expires;
    private String imgUrl;
    /**
     * Seconds, stored as INTEGER in the length column.
     */
    private int length;
    private String videoUrl;
    /**
     * Selects the feed: the provider's query selection and its delete by "type" both compare
     * against this value.
     */
    private String type;

    /**
     * How long ago the item was published, e.g. "3 Days  Ago".
     */
    public static String getDateString(long created) {
        return Utils.videoHumanFriendlyDate(created);
    }

    /**
     * The length in seconds as minutes and seconds, e.g. "2 min 5 sec".
     */
    public static String getLengthInMin(long length) {
        return Utils.videoHumanFriendlyLength(length);
    }

    public String getVideo_id() {
        return video_id;
    }

    public void setVideo_id(String video_id) {
        this.video_id = video_id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public long getCreated() {
        return created;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public long getValid() {
        return valid;
    }

    public void setValid(long valid) {
        this.valid = valid;
    }

    public long getExpires() {
        return expires;
    }

    public void setExpires(long expires) {
        this.expires = expires;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
