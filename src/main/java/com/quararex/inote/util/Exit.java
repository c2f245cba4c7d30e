package com.quararex.inote.util;

/** Held by the password screen (PwdSettingActivity); nothing there calls it yet. */
public class Exit {
}
