/*
 * Plain stand-in for the Light Portal engine (not served by Maven Central): the portal's store of
 * portlets, their references and notes, held in memory.
 */
package org.light.portal.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.light.portal.core.entity.PortletObject;
import org.light.portal.core.entity.PortletObjectRef;
import org.light.portlets.note.Note;

public class PortalService {

    private static final PortalService INSTANCE = new PortalService();
    private final Map<String, Note> notes = new ConcurrentHashMap<String, Note>();
    private final Map<Long, PortletObject> portlets = new ConcurrentHashMap<Long, PortletObject>();
    private final List<PortletObjectRef> refs = new CopyOnWriteArrayList<PortletObjectRef>();

    public static PortalService getInstance() {
        return INSTANCE;
    }

    /** The portlet references the user may place: here the same for every user. */
    public List<PortletObjectRef> getPortletRefsByUser(String userId) {
        return new ArrayList<PortletObjectRef>(refs);
    }

    public void addPortletRef(PortletObjectRef ref) {
        refs.add(ref);
    }

    public Note getNoteByUser(String userId) {
        return notes.get(userId);
    }

    public void save(Note note) {
        notes.put(note.getUserId(), note);
    }

    public PortletObject getPortlet(long id) {
        return portlets.computeIfAbsent(id, PortletObject::new);
    }

    public void save(PortletObject portlet) {
        portlets.put(portlet.getId(), portlet);
    }
}
