/*
 * Exposes the platform's web URL pattern under a project class.
 */
package com.cybelix.game.android.utils;

import android.util.Patterns;

import java.util.regex.Pattern;

public class Regex {

    public static final Pattern WEB_URL_PATTERN = Patterns.WEB_URL;
}
