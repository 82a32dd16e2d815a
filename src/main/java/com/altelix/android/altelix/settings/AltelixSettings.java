package com.altelix.android.altelix.settings;

import com.altelix.android.altelix.json.AltelixBase64;
import com.altelix.android.altelix.json.jsonstate.JSON;
import com.altelix.android.altelix.json.jsonstate.reader.JSONReader;

import java.net.URL;

/**
 * Holds all the Data that was given by the Initial Altelix Invocation
 */
public final class AltelixSettings {
    // the template url
    private final String url;

    // the template command in base64
    private final String command;

    // the altelix app this must run on
    private final String appID;

    // the theme from the template command
    private final String theme;

    /**
     * @param base64String settings that were passed in from Altelix View
     */
    public AltelixSettings(final String base64String) {
        // The input is Base64 JSON holding "baseUrl" and "baseCommand".
        JSONReader reader = JSON.getNewReader();
        reader.parse(AltelixBase64.decode(base64String));

        this.url = reformatURL(reader.getJSON().getNode("baseUrl").getString());
        this.command = reader.getJSON().getNode("baseCommand").getString(null);

        JSONReader commandReader = JSON.getNewReader();
        // "baseCommand" is itself Base64 JSON; its first element's "data" object supplies appID
        // and theme.
        commandReader.parse(AltelixBase64.decode(this.command));

        this.appID = commandReader.getJSON().getNode(0).getNode("data").getNode("appID").getString("null");
        this.theme = commandReader.getJSON().getNode(0).getNode("data").getNode("theme").getString("null");
    }

    private String reformatURL(final String url) {
        if(url.startsWith("https://")) {
            return url;
        }

        if(url.startsWith("http://")) {
            return url.replace("http://", "https://");
        }

        return "https://" + url;
    }

    // definitions
    public final String getTemplateUrl() { return url; }
    public final String getTemplateCommand() { return command; }
    public final String getAppID() { return appID; }
    public final String getTheme() { return theme; }

    public final String getBaseUrl() {
        String url = getTemplateUrl();

        if(url == null)
            return null;

        try {
            URL uri = new URL(url);
            return uri.getProtocol() + "://" + uri.getAuthority();
        } catch (Exception ex) {
            return null;
        }
    }
}
