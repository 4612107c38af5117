// Stand-in for Firebase Auth's FirebaseUser: a local user, anonymous or signed in with a provider.
package com.google.firebase.auth;

import java.util.ArrayList;
import java.util.List;

public class FirebaseUser implements UserInfo {
    private final String uid;
    /** null for an anonymous user. */
    private final String provider;
    private final String providerUid;
    private final String email;
    private final String displayName;

    FirebaseUser(String uid, String provider, String providerUid, String email, String displayName) {
        this.uid = uid;
        this.provider = provider;
        this.providerUid = providerUid;
        this.email = email;
        this.displayName = displayName;
    }

    @Override
    public String getUid() {
        return uid;
    }

    @Override
    public String getProviderId() {
        return "firebase";
    }

    public boolean isAnonymous() {
        return provider == null;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public List<UserInfo> getProviderData() {
        List<UserInfo> data = new ArrayList<>();
        data.add(this);
        if (provider != null) {
            data.add(new UserInfo() {
                @Override
                public String getProviderId() {
                    return provider;
                }

                @Override
                public String getUid() {
                    return providerUid;
                }
            });
        }
        return data;
    }
}
