/*
 * Plain data holder for one fixture's kick-off value and home and away team names, produced from
 * the status API's response and read through the getters.
 */
package uk.co.tallevel.fliplayer.net.model;

public class MatchStatus {

    /**
     * Fields keep capitalised names; getters and setters map them to standard bean names.
     */
    private long FixtureKickOff;
    private String FixtureHomeTeam;
    private String FixtureAwayTeam;

    public long getFixtureKickOff() {
        return FixtureKickOff;
    }

    public void setFixtureKickOff(long fixtureKickOff) {
        this.FixtureKickOff = fixtureKickOff;
    }

    public String getFixtureHomeTeam() {
        return FixtureHomeTeam;
    }

    public void setFixtureHomeTeam(String fixtureHomeTeam) {
        this.FixtureHomeTeam = fixtureHomeTeam;
    }

    public String getFixtureAwayTeam() {
        return FixtureAwayTeam;
    }

    public void setFixtureAwayTeam(String fixtureAwayTeam) {
        this.FixtureAwayTeam = fixtureAwayTeam;
    }

}
