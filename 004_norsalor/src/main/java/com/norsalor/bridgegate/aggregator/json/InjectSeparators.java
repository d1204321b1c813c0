package com.norsalor.bridgegate.aggregator.json;

import com.norsalor.bridgegate.Loop;
import com.norsalor.bridgegate.aggregator.token.DataToken;
import com.norsalor.bridgegate.aggregator.token.EndInstanceToken;
import com.norsalor.bridgegate.aggregator.token.EndToken;
import com.norsalor.bridgegate.aggregator.token.SeparatorToken;
import com.norsalor.bridgegate.aggregator.token.SkipNextSeparatorToken;
import com.norsalor.bridgegate.aggregator.token.StartInstanceToken;
import com.norsalor.bridgegate.aggregator.token.StartToken;
import com.norsalor.bridgegate.aggregator.transform.DataTokenFilter;

import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Inserts SeparatorToken wherever two sibling items meet in the stream, using two stacks to track
 * open instances and whether each level has already emitted an item.
 */
public class InjectSeparators extends DataTokenFilter {

    /**
     * Holds the currently open StartInstanceTokens; only its emptiness is consulted, to tell top
     * level from nested.
     */
    private Deque<DataToken> instanceHistory;
    /**
     * One entry per open item; true means the enclosing level already emitted an item, so the next
     * sibling needs a separator.
     */
    private Deque<Boolean> appendTracker;
    private boolean sendEachRelation;
    private boolean allowDynamicFileNames;
    private boolean skipNextSeparator = false;
    private boolean headerProcessed = false;

    /**
     * Constructor to create the DataTokenFilter. This filter will append
     * additional DataToken(s) into the stream where a SeparatorToken
     * is needed. It needs to hold some state in order to know if a
     * SeparatorToken is needed.
     */
    public InjectSeparators() {

        this.appendTracker = new LinkedList<>();
        this.instanceHistory = new LinkedList<>();
        this.sendEachRelation = false;

    }

    /**
     * Set sendEachRelation to true when each relation is sent separately,
     * separating the headers from the data.
     * 
     * @param sendEachRelation true when each relation is sent separately
     */
    public void setSendEachRelation(boolean sendEachRelation) {
        this.sendEachRelation = sendEachRelation;
    }

    public void setAllowDynamicFileNames(boolean _allowDynamicFileNames){
        this.allowDynamicFileNames = _allowDynamicFileNames;
    }

    /**
     * So that certain special outer loops (header ones for instance) don't get processed
     * multiple times.
     * 
     * @return headerProcessed
     */
    public boolean getHeaderProcessed() {
        return this.headerProcessed;
    }

    /**
     * Set headerProcessed flag.
     * 
     * @param _headerProcessed true if the header record has already been processed.
     */
    public void setHeaderProcessed(boolean _headerProcessed) {
        this.headerProcessed = _headerProcessed;
    }

    /**
     * Get sendEachRelation to determine if each relation is sent separately,
     * separating the headers from the data.
     * 
     * @return true when each relation is sent separately
     */
    public boolean getSendEachRelation() {
        return this.sendEachRelation;
    }

    /**
     * Decides whether a separator goes before the current token and clears any pending skip, so a
     * skip request is spent on the first separator that would have been emitted.
     */
    private boolean appendToken() {

        // With no open instances, top-level items need a separator between them
        // unless each relation is sent separately.
        boolean append = false;
        // At top level with something already tracked, the separator depends only on
        // sendEachRelation, not on the tracked flag.
        if (this.instanceHistory.isEmpty() && !appendTracker.isEmpty()) {
            append = !sendEachRelation;
        } else {
            append = !appendTracker.isEmpty() && appendTracker.peek();
        }

        // A pending SkipNextSeparatorToken consumes this separator.
        if (append) {
            append = append && !skipNextSeparator;
            skipNextSeparator = false;
        }

        // Every opened item is pushed on appendTracker. Once an item has been
        // ended, its enclosing entry is marked so the next opened item gets
        // a separator in front of it.
        return append;
    }

    @Override
    public Iterator<DataToken> apply(DataToken input) {

        List<DataToken> returnTokens = new ArrayList<>();

        // The skip marker is still passed along below; it only arms the flag.
        if (input instanceof SkipNextSeparatorToken) {
            this.skipNextSeparator = true;
        } else if (input instanceof StartToken) {

            if (appendToken()) {
                returnTokens.add(new SeparatorToken());
            }

            // A new level starts with no emitted items, so its first child gets no separator.
            appendTracker.push(false);

        } else if (input instanceof StartInstanceToken) {

            if (appendToken()) {
                returnTokens.add(new SeparatorToken());
            }

            instanceHistory.push(input);
            appendTracker.push(false);

        } else if (input instanceof EndInstanceToken) {

            // Don't fail when a stack is empty
            if (this.instanceHistory != null && !instanceHistory.isEmpty()) {
                instanceHistory.pop();
            }
            // EndInstance replaces the instance's own entry with true, marking that one sibling
            // instance has been emitted at this level.
            if (this.appendTracker != null && !appendTracker.isEmpty()) {
                appendTracker.pop();
            }

            if (this.appendTracker != null) {
                appendTracker.push(true);
            }

        } else if (input instanceof EndToken) {

            // Close this item and mark the enclosing one as needing a separator
            // before its next item.
            if (appendTracker != null && !appendTracker.isEmpty()) {
                // The first pop drops the item's own entry; the second replaces the parent's entry
                // with true. With only one entry, nothing is left marked.
                appendTracker.pop();
                if (appendTracker != null && !appendTracker.isEmpty()) {
                    appendTracker.pop();
                    appendTracker.push(true);
                }
            }

        }

        // The value should be still passed along
        returnTokens.add(input);

        // A header loop is followed by a separator once, or every time when each relation is sent separately.
        if (input instanceof EndToken && this.appendToken() && this.isHeaderLoop(input)) {
            if (!headerProcessed || sendEachRelation) {
                returnTokens.add(new SeparatorToken());
                headerProcessed = true;
            }
        }

        return returnTokens.iterator();
    }

    /**
     * Reads the header flag from a Loop item carried by the token; any other token or item yields
     * false, and exceptions are logged rather than thrown.
     */
    private boolean isHeaderLoop(DataToken input) {

        boolean isHeaderLoop = false;
        
        try {
            if(input instanceof StartInstanceToken) {
                if (input != null && ((StartInstanceToken) input).getItem() != null && ((StartInstanceToken) input).getItem() instanceof Loop) {
                    isHeaderLoop = ((Loop) ((StartInstanceToken) input).getItem()).isHeader;
                }
            }
            else if(input instanceof EndInstanceToken) {
                if (input != null && ((EndInstanceToken) input).getItem() != null && ((EndInstanceToken) input).getItem() instanceof Loop) {
                    isHeaderLoop = ((Loop) ((EndInstanceToken) input).getItem()).isHeader;
                }
            }
            else if(input instanceof EndToken) {
                if (input != null && ((EndToken) input).getItem() != null && ((EndToken) input).getItem() instanceof Loop) {
                    isHeaderLoop = ((Loop) ((EndToken) input).getItem()).isHeader;
                }
            }
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }

        return isHeaderLoop;
    }

    /**
     * Same lookup as isHeaderLoop, reading the trailer flag instead.
     */
    private boolean isTrailerLoop(DataToken input) {

        boolean isTrailerLoop = false;
        
        try {
            if(input instanceof StartInstanceToken) {
                if (input != null && ((StartInstanceToken) input).getItem() != null && ((StartInstanceToken) input).getItem() instanceof Loop) {
                    isTrailerLoop = ((Loop) ((StartInstanceToken) input).getItem()).isTrailer;
                }
            }
            else if(input instanceof EndInstanceToken) {
                if (input != null && ((EndInstanceToken) input).getItem() != null && ((EndInstanceToken) input).getItem() instanceof Loop) {
                    isTrailerLoop = ((Loop) ((EndInstanceToken) input).getItem()).isTrailer;
                }
            }
            else if(input instanceof EndToken) {
                if (input != null && ((EndToken) input).getItem() != null && ((EndToken) input).getItem() instanceof Loop) {
                    isTrailerLoop = ((Loop) ((EndToken) input).getItem()).isTrailer;
                }
            }
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }

        return isTrailerLoop;
    }

    /**
     * True when the Loop suppresses either its array name and braces or its name only.
     */
    private boolean isSuppressArrayNameLoop(DataToken input) {

        boolean isSuppressArrayNameLoop = false;
        
        try {
            if(input instanceof StartInstanceToken) {
                if (input != null && ((StartInstanceToken) input).getItem() != null && ((StartInstanceToken) input).getItem() instanceof Loop) {
                    isSuppressArrayNameLoop = ((Loop) ((StartInstanceToken) input).getItem()).isSuppressArrayNameAndBraces() || ((Loop) ((StartInstanceToken) input).getItem()).isSuppressArrayNameOnly();
                }
            }
            else if(input instanceof EndInstanceToken) {
                if (input != null && ((EndInstanceToken) input).getItem() != null && ((EndInstanceToken) input).getItem() instanceof Loop) {
                    isSuppressArrayNameLoop = ((Loop) ((EndInstanceToken) input).getItem()).isSuppressArrayNameAndBraces() || ((Loop) ((EndInstanceToken) input).getItem()).isSuppressArrayNameOnly();
                }
            }
            else if(input instanceof EndToken) {
                if (input != null && ((EndToken) input).getItem() != null && ((EndToken) input).getItem() instanceof Loop) {
                    isSuppressArrayNameLoop = ((Loop) ((EndToken) input).getItem()).isSuppressArrayNameAndBraces() || ((Loop) ((EndToken) input).getItem()).isSuppressArrayNameOnly();
                }
            }
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }

        return isSuppressArrayNameLoop;
    }
    
}
