/*
 * Each test gets a fresh StandIn whose server is stopped afterwards. Api.call wraps an MHApi call
 * whose callback fills an Answer holding either a result or a failure, and the tests check which
 * of the two arrives: channels with and without a kept token, a refused login carrying the
 * server's subcode, and a refused password change mapped to SubCodeException.
 */
package com.brivofen.android.ottplayer.backend.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brivofen.android.ottplayer.backend.rest.model.ChangeUserPasswordRequest;
import com.brivofen.android.ottplayer.backend.rest.model.ChannelsResponse;
import com.brivofen.android.ottplayer.backend.rest.model.LoginResponse;
import com.brivofen.android.ottplayer.login.Api;
import com.brivofen.android.ottplayer.login.StandIn;
import com.brivofen.android.ottplayer.managers.AuthenticationManager;
import com.brivofen.android.ottplayer.model.LoginDataWrapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * MHApi sends the bearer token that AuthenticationManager keeps, and ARestService turns the
 * stand-in's refusals into the failures its callers handle.
 */
@RunWith(RobolectricTestRunner.class)
public class MhApiTest {
    private StandIn standIn;

    @Before
    public void setUp() {
        standIn = new StandIn();
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    private static Api.Answer<ChannelsResponse> channels() {
        return Api.call(cb -> MHApi.getInstance().getAvailableChannels(cb, false));
    }

    @Test
    public void bearerTokenOfTheKeptLoginIsSent() {
        // Api.login stores the login in AuthenticationManager, as the next line checks.
        LoginDataWrapper login = Api.login(standIn.server.apiBaseUrl(), "demo", "demo123");
        assertEquals(login, AuthenticationManager.getInstance().getLoginData());

        Api.Answer<ChannelsResponse> ok = channels();
        assertFalse(ok.result.getData().isEmpty());

        // cleared login: no token goes out and the stand-in refuses
        AuthenticationManager.getInstance().setLoginData(null);
        Api.Answer<ChannelsResponse> refused = channels();
        // A refusal gives no result, only the generic failure message on the next line.
        assertNull(refused.result);
        assertEquals("Something went wrong.", refused.failure.getMessage());
    }

    @Test
    public void badRequestCarriesTheServersSubcode() {
        // MHApi must be set up here because this test does not log in through Api.login.
        MHApi.init(standIn.server.apiBaseUrl(), true);
        Api.Answer<LoginResponse> wrong = Api.call(cb -> MHApi.getInstance().login(cb, "demo", "nope", false));
        assertTrue(wrong.failure instanceof BadRequestException);
        // The subcode from the server's error body arrives unchanged on the exception.
        assertEquals(200036, ((BadRequestException) wrong.failure).getErrorBody().getSubcode());
    }

    @Test
    public void defaultHandlingMapsSubcodeOfRefusedChange() {
        // The password change needs a logged-in user, so the token is stored first.
        Api.login(standIn.server.apiBaseUrl(), "demo", "demo123");
        Api.Answer<Void> changed = Api.call(cb -> MHApi.getInstance().changeUserPassword(cb,
                new ChangeUserPasswordRequest("wrong", "new123", "new123")));
        // The change path turns the refusal into a SubCodeException carrying the subcode, not a
        // BadRequestException.
        assertTrue(changed.failure instanceof SubCodeException);
        assertEquals(200019, ((SubCodeException) changed.failure).getSubcode());
    }
}
