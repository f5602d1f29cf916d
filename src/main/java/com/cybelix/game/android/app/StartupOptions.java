/*
 * Public mutable holder for launch settings. The int toggles and loginType use -1 for "not set",
 * while serverPort defaults to 0 and showFPS to false.
 */
package com.cybelix.game.android.app;

import com.cybelix.game.android.annotation.KeepPublic;

@KeepPublic
public final class StartupOptions {
    private static final int NOT_SET = -1;

    public int loginType = NOT_SET;

    public int music = NOT_SET;
    public int sfx = NOT_SET;
    public int shake = NOT_SET;
    public int screenOn = NOT_SET;
    public int voice = NOT_SET;

    public String nickName;

    public String userName;
    public String password;

    public String serverAddress;
    public int serverPort;

    public boolean showFPS;
}
