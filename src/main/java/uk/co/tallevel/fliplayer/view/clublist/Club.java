/*
 * Holds one club's fields, all strings except apiSwitch, through plain getters and setters with no
 * checks or conversions. The club list shows the name and a badge found by OPTA ID.
 */
package uk.co.tallevel.fliplayer.view.clublist;

/**
 * One club as read from the bundled clubs.json asset.
 */
public class Club {
    /**
     * The adapter's filter calls toLowerCase on the name, so a club in the list needs a non-null
     * name.
     */
    private String name;
    private String shortName;
    /**
     * ClubListAdapter looks for a drawable with exactly this name; when there is none, the row
     * shows the default shield.
     */
    private String optaId;
    private String fliId;
    private String streamId;
    /**
     * The colours are kept as text and not parsed here.
     */
    private String primaryColour;
    private String secondaryColour;
    private String textPrimary;
    private String inverted;
    private String player;
    private String video;
    private String audio;
    private String android;
    private String iphone;
    /**
     * A long that is 0 unless it is set.
     */
    private long apiSwitch;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getShortName() {
        return shortName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public String getOptaId() {
        return optaId;
    }

    public void setOptaId(String optaId) {
        this.optaId = optaId;
    }

    public String getFliId() {
        return fliId;
    }

    public void setFliId(String fliId) {
        this.fliId = fliId;
    }

    public String getStreamId() {
        return streamId;
    }

    public void setStreamId(String streamId) {
        this.streamId = streamId;
    }

    public String getPrimaryColour() {
        return primaryColour;
    }

    public void setPrimaryColour(String primaryColour) {
        this.primaryColour = primaryColour;
    }

    public String getSecondaryColour() {
        return secondaryColour;
    }

    public void setSecondaryColour(String secondaryColour) {
        this.secondaryColour = secondaryColour;
    }

    public String getTextPrimary() {
        return textPrimary;
    }

    public void setTextPrimary(String textPrimary) {
        this.textPrimary = textPrimary;
    }

    public String getInverted() {
        return inverted;
    }

    public void setInverted(String inverted) {
        this.inverted = inverted;
    }

    public String getPlayer() {
        return player;
    }

    public void setPlayer(String player) {
        this.player = player;
    }

    public String getVideo() {
        return video;
    }

    public void setVideo(String video) {
        this.video = video;
    }

    public String getAudio() {
        return audio;
    }

    public void setAudio(String audio) {
        this.audio = audio;
    }

    public String getAndroid() {
        return android;
    }

    public void setAndroid(String android) {
        this.android = android;
    }

    public String getIphone() {
        return iphone;
    }

    public void setIphone(String iphone) {
        this.iphone = iphone;
    }

    public long getApiSwitch() {
        return apiSwitch;
    }

    public void setApiSwitch(long apiSwitch) {
        this.apiSwitch = apiSwitch;
    }
}
