/*
 * Worker-thread step of ThemeKit.loadBadge that resolves the team's badge address and hands it to
 * the main thread as a BadgeApply.
 */
package com.talberen.maak;

import android.content.Context;
import android.widget.ImageView;

    /**
     * A null badge, from no match or a failed search, posts nothing, so the crest keeps its letter
     * and onLoaded never runs.
     */
    class BadgeLookup implements Runnable { private final Context app; private final String teamName; private final String shortName; private final String token; private final ImageView iv; private final Runnable onLoaded; BadgeLookup(Context app, String teamName, String shortName, String token, ImageView iv, Runnable onLoaded) { this.app=app; this.teamName=teamName; this.shortName=shortName; this.token=token; this.iv=iv; this.onLoaded=onLoaded; } public void run() { String badge = ThemeKit.resolveBadge(app, teamName, shortName); if (badge != null) ThemeKit.MAIN.post(new BadgeApply(token, iv, app, badge, onLoaded)); } }
