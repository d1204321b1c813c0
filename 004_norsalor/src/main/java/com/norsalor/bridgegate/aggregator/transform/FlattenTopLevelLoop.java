/*
 * Flattens repeated occurrences of the top-level body loop, and of the single mapped loop directly
 * inside it, into one open block in a data token stream. The first start of such a loop passes
 * through and the loop is then recorded; its later start and end tokens are dropped, and so are
 * the body loop's instance tokens. The end tokens held back this way are emitted when the close
 * token arrives. setBody must be called before streaming, or no loop qualifies.
 */
package com.norsalor.bridgegate.aggregator.transform;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.norsalor.bridgegate.Loop;
import com.norsalor.bridgegate.TemplateItem;
import com.norsalor.bridgegate.aggregator.token.CloseDataToken;
import com.norsalor.bridgegate.aggregator.token.DataToken;
import com.norsalor.bridgegate.aggregator.token.EndInstanceToken;
import com.norsalor.bridgegate.aggregator.token.EndToken;
import com.norsalor.bridgegate.aggregator.token.StartInstanceToken;
import com.norsalor.bridgegate.aggregator.token.StartToken;
import com.norsalor.bridgegate.aggregator.token.TemplateItemToken;
import com.norsalor.util.CollectionUtil;
import com.norsalor.util.GeneralUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class FlattenTopLevelLoop extends DataTokenFilter {
    /**
     * Loops whose start and end tokens are swallowed, innermost on top, capped at two by the
     * checks below.
     */
    private final Deque<Loop> skipLoops = new LinkedList<>();
    /**
     * Loops whose instance tokens are swallowed; only the body loop is ever added here.
     */
    private final Deque<Loop> skipInstances = new LinkedList<>();
    private Loop bodyLoop;

    @Override
    public Iterator<DataToken> handleStartToken(StartToken token) {
        // The token is judged before the loop is recorded, so the loop's first start passes
        // through and only its repeats are dropped.
        Iterator<DataToken> tokens = takeActionForToken(skipLoops, token);
        checkForSkippingLoop(token.getItem());
        return tokens;
    }

    @Override
    public Iterator<DataToken> handleStartInstanceToken(StartInstanceToken token) {
        Iterator<DataToken> tokens = takeActionForToken(skipInstances, token);
        checkForSkippingInstances(token.getItem());
        return tokens;
    }

    @Override
    public Iterator<DataToken> handleEndInstanceToken(EndInstanceToken token) {
        return takeActionForToken(skipInstances, token);
    }

    @Override
    public Iterator<DataToken> handleEndToken(EndToken token) {
        return takeActionForToken(skipLoops, token);
    }

    @Override
    public Iterator<DataToken> handleCloseDataToken(CloseDataToken token) {

        List<DataToken> tokens = Lists.newArrayList();
        // Closes what was left open, innermost first: with skipLoops [child, body] and
        // skipInstances [body] the output is End(child), EndInstance(body), End(body), then the
        // close token.
        while (!skipLoops.isEmpty()) {
            tokens.add(new EndToken(skipLoops.pop()));
            if (!skipInstances.isEmpty()) {
                tokens.add(new EndInstanceToken(skipInstances.pop()));
            }
        }
        tokens.add(token);
        return tokens.iterator();
    }

    private Iterator<DataToken> takeActionForToken(Collection<Loop> skip, TemplateItemToken token) {
        TemplateItem item = token.getItem();
        // Tokens of recorded loops yield nothing; all other tokens go to passThrough.
        if (item instanceof Loop && skip.contains(item)) {
            return ImmutableList.<DataToken>of().iterator();
        } else {
            return passThrough(token);
        }
    }

    private void checkForSkippingLoop(TemplateItem item) {
        // A loop is never recorded twice, and at most two are recorded: the body loop plus its
        // single child.
        if (item instanceof Loop && !skipLoops.contains(item) && skipLoops.size() < 2) {
            for (Loop loop : GeneralUtil.safeCast(item, Loop.class)) {
                if (isSkippableRootLoop(loop)) {
                    skipLoops.push(loop);
                } else if (isSingleMappedLoop(loop)) {
                    skipLoops.push(loop);
                }
            }
        }
    }

    private void checkForSkippingInstances(TemplateItem item) {
        if (item instanceof Loop && !skipInstances.contains(item) && skipLoops.size() < 2) {
            for (Loop loop : GeneralUtil.safeCast(item, Loop.class)) {
                if (isSkippableRootLoop(loop)) {
                    skipInstances.push(loop);
                }
            }
        }
    }

    private boolean isSkippableRootLoop(Loop loop) {
        // For example, a body loop whose field list holds one loop with source name "orders"
        // qualifies, while two fields or one plain field do not.
        return isRootLoop(loop) && loop.getFieldList().size() == 1 && hasSingleMappedLoop(loop.getFieldList());
    }

    private boolean isSingleMappedLoop(Loop loop) {
        // A loop without a parent passes null here, which isRootLoop rejects.
        return isSkippableRootLoop(loop.getParentLoop());
    }

    private boolean hasSingleMappedLoop(ArrayList<?> fieldList) {
        boolean isSingleMappedLoop = false;
        if (fieldList != null && fieldList.size() == 1) {
            // Only a one-element list gets this far, so the flag reflects that element: true when
            // it is a loop with a non-empty source name.
            for (Object head : CollectionUtil.head(fieldList)) {
                for (Loop loop : GeneralUtil.safeCast(head, Loop.class)) {
                    isSingleMappedLoop = isMapped(loop);
                }
            }
        }
        return isSingleMappedLoop;
    }

    private boolean isMapped(Loop loop) {
        return loop.getLoopSourceName() != null && !loop.getLoopSourceName().isEmpty();
    }

    private boolean isRootLoop(Loop loop) {
        // Compares identity with the loop given to setBody; while none is set, no loop is a root.
        return loop != null && loop == bodyLoop;
    }

    public void setBody(Loop body) {
        bodyLoop = body;
    }
}
