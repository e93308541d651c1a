package com.tallarix.urm.core.util;

import com.tallarix.urm.core.userprofile.IUser;

/** Stand-in for the host's URM framework: a login's user, or the message why there is none. */
public class DefaultLoginResponse implements ILoginResponse {
    private IUser user;
    private String responseMessage;

    @Override
    public IUser getUser() {
        return user;
    }

    public void setUser(IUser user) {
        this.user = user;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    public void setResponseMessage(String responseMessage) {
        this.responseMessage = responseMessage;
    }
}
