/*
 * Retrofit API for fetching one club's current match status, resolved against the client's base
 * URL.
 */
package uk.co.tallevel.fliplayer.net;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

import uk.co.tallevel.fliplayer.net.model.MatchStatus;

/**
 * Status Api
 */
public interface StatusService {
    @GET("status/{clubId}")
    Call<MatchStatus> getMatchStatus(@Path("clubId") String clubId);
}
