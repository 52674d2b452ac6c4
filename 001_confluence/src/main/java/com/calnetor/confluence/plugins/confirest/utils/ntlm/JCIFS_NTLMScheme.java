/*
 * Implements NTLM as an HttpClient 3 auth scheme whose progress is one int state, moved in turn by
 * processChallenge and authenticate. A bare "NTLM" challenge moves UNINITIATED to INITIATED, and
 * authenticate then answers with a base64 type 1 message. A challenge with a payload stores that
 * payload and marks TYPE2_MSG_RECEIVED; the next authenticate builds the type 3 reply from it and
 * the NT credentials. isComplete reports true after a type 3 reply or a failure.
 */
package com.calnetor.confluence.plugins.confirest.utils.ntlm;

import java.io.IOException;

import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;
import jcifs.util.Base64;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.NTCredentials;
import org.apache.commons.httpclient.auth.AuthChallengeParser;
import org.apache.commons.httpclient.auth.AuthScheme;
import org.apache.commons.httpclient.auth.AuthenticationException;
import org.apache.commons.httpclient.auth.InvalidCredentialsException;
import org.apache.commons.httpclient.auth.MalformedChallengeException;

/**
 * NTLM for HttpClient 3 with jcifs's NTLMv2-capable messages: the first challenge is answered
 * with a type 1 message, the server's type 2 message with a type 3 message.
 */
public class JCIFS_NTLMScheme implements AuthScheme {
    private static final int UNINITIATED = 0;
    private static final int INITIATED = 1;
    private static final int TYPE1_MSG_GENERATED = 2;
    private static final int TYPE2_MSG_RECEIVED = 3;
    private static final int TYPE3_MSG_GENERATED = 4;
    /**
     * FAILED is only compared for equality. A bare challenge in any state other than UNINITIATED
     * lands here, and authenticate then starts over with a type 1 message.
     */
    private static final int FAILED = Integer.MAX_VALUE;

    /**
     * Base64 payload of the last challenge, or "" after a bare one. getID also returns it.
     */
    private String ntlmChallenge;
    private int state = UNINITIATED;

    public String authenticate(Credentials credentials, HttpMethod method) throws AuthenticationException {
        if (state == UNINITIATED) {
            throw new IllegalStateException("NTLM authentication process has not been initiated");
        }
        if (!(credentials instanceof NTCredentials)) {
            throw new InvalidCredentialsException("Credentials cannot be used for NTLM authentication: " + credentials.getClass().getName());
        }
        NTCredentials ntCredentials = (NTCredentials) credentials;
        String response;
        if (state == INITIATED || state == FAILED) {
            Type1Message type1 = new Type1Message(Type1Message.getDefaultFlags(), ntCredentials.getDomain(), ntCredentials.getHost());
            response = Base64.encode(type1.toByteArray());
            state = TYPE1_MSG_GENERATED;
        } else {
            try {
                // Reached in TYPE1_MSG_GENERATED, TYPE2_MSG_RECEIVED or TYPE3_MSG_GENERATED. The
                // stored payload is decoded as the server's type 2 message, and the type 3 reply
                // is built with that message's own flags.
                Type2Message type2 = new Type2Message(Base64.decode(ntlmChallenge));
                Type3Message type3 = new Type3Message(type2, ntCredentials.getPassword(), ntCredentials.getDomain(),
                        ntCredentials.getUserName(), ntCredentials.getHost(), type2.getFlags());
                response = Base64.encode(type3.toByteArray());
            } catch (IOException e) {
                // A payload that is not a valid type 2 message sets FAILED, so isComplete reports
                // true.
                state = FAILED;
                throw new AuthenticationException("Invalid NTLM type 2 message: " + e.getMessage(), e);
            }
            state = TYPE3_MSG_GENERATED;
        }
        return "NTLM " + response;
    }

    /**
     * HttpClient 3 calls the two-argument form; this one has no method to work with.
     */
    public String authenticate(Credentials credentials, String method, String uri) throws AuthenticationException {
        throw new AuthenticationException("NTLM needs the HTTP method object");
    }

    public String getID() {
        return ntlmChallenge;
    }

    public String getParameter(String name) {
        return null;
    }

    public String getRealm() {
        return null;
    }

    public String getSchemeName() {
        return "ntlm";
    }

    public boolean isComplete() {
        return state == TYPE3_MSG_GENERATED || state == FAILED;
    }

    public boolean isConnectionBased() {
        // NTLM authenticates the connection rather than each request, so the whole handshake has
        // to stay on one connection.
        return true;
    }

    /**
     * "NTLM" alone starts (or, after a failure, restarts) the exchange; "NTLM <base64>" carries
     * the server's type 2 message.
     */
    public void processChallenge(String challenge) throws MalformedChallengeException {
        // extractScheme takes the leading scheme token; any scheme other than ntlm (case ignored)
        // is rejected.
        if (!getSchemeName().equalsIgnoreCase(AuthChallengeParser.extractScheme(challenge))) {
            throw new MalformedChallengeException("Invalid NTLM challenge: " + challenge);
        }
        int space = challenge.indexOf(' ');
        if (space != -1) {
            // Everything after the first space, trimmed, is kept as the payload: "NTLM abc="
            // stores "abc=".
            ntlmChallenge = challenge.substring(space).trim();
            state = TYPE2_MSG_RECEIVED;
        } else {
            ntlmChallenge = "";
            state = state == UNINITIATED ? INITIATED : FAILED;
        }
    }
}
