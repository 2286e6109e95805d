/*
 * Holds one contact row for a sectioned list: plain public fields with getters and setters, plus
 * an avatar that is fetched from the database on first request and then kept in the instance.
 */
package com.evronex.icrypt.custom;

import com.evronex.common.DBManager;

public class SectionListItem {
    public String name, lastseen, section, contact_identifier, screen_name;
    public byte[] contactImage;
    private boolean blocked = false;

    public String getScreen_name() {
        return screen_name;
    }

    public void setScreen_name(String screen_name) {
        this.screen_name = screen_name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLastseen() {
        return lastseen;
    }

    public void setLastseen(String lastsceen) {
        this.lastseen = lastsceen;
    }

    public String getSection() {
        return section;
    }

    public void setSection(String section) {
        this.section = section;
    }

    public String getContact_identifier() {
        return contact_identifier;
    }

    public void setContact_identifier(String contact_identifier) {
        this.contact_identifier = contact_identifier;
    }

    /**
     * Loads the small avatar by name only while contactImage is null, so name must be set before
     * the first call; later calls return the cached bytes. If the lookup itself returns null,
     * every call queries again.
     */
    public byte[] getImage() {
        if (contactImage == null)
            contactImage = DBManager.INSTANCE().getSmallAvatarByUsername(this.name, true);
        return contactImage;
    }

    public boolean getBlocked() {
        return this.blocked;
    }

    public void setBlocked(boolean set) {
        this.blocked = set;
    }
}
