package nxm.sys.lib;

import java.io.Serializable;
import java.util.Arrays;

////////////////////////////////////////////////////////////////////////////
//
//   CLASS Stack:  Circular stacks with size limitations.
//
public class Stack
    implements Serializable
{

    // Serialization ID
    private static final long serialVersionUID=2011031000291L;

    /**
     * One slot is always kept null to mark the boundary, so at most maxObjects-1 items are held at
     * once.
     */
    private int maxObjects;   // Maximum number of objects in stack.
    private Object[] objects;
    private int pushpos;
    private int peekpos;
    private int lastpeekpos;

    ///////////////////////////////////////////////////////////////////
    //
    //     CONSTRUCTOR:
    //
    public Stack()
    {
        this(32);   // Default of 32.
    }
    public Stack(Stack copy)
    {
        maxObjects=copy.maxObjects;
        objects=copy.objects.clone();
        pushpos=copy.pushpos;
        peekpos=copy.peekpos;
        lastpeekpos=copy.lastpeekpos;
    }
    public Stack(int maxObjs)
    {
        maxObjects=maxObjs;
        lastpeekpos=0;
        peekpos=0;
        pushpos=0;
        objects=new Object[maxObjects];
    }
    public void clear()
    {
        Arrays.fill(objects,null);
        lastpeekpos=0;
        peekpos=0;
        pushpos=0;
    }

    ///////////////////////////////////////////////////////////////////
    //
    //     PUSH, POP and PEEK.
    //

    //
    //  push:  Push item onto stack from the back side, rotating the stack
    //     to keep things less than the maximum.
    //
    public void push(Object item)
    {
        objects[pushpos]=item;
        // When the stack wraps past maxObjects, the oldest item is overwritten. The slot after the
        // newest item is cleared so that peeking stops there.
        pushpos=(pushpos+1)%maxObjects;
        objects[pushpos]=null;
        peekpos=pushpos;
    }

    //
    //  pop:  Pop an object from the stack.  Returns null if the
    //     stack is empty.
    //
    public Object pop()
    {
        // The slot before pushpos, wrapping from 0 to maxObjects-1, holds the newest item; a null
        // there marks the stack as empty.
        int prev=(pushpos-1+maxObjects)%maxObjects;
        if (objects[prev] == null) {
            return null;
        } else {
            // The popped slot becomes the new null boundary and peekpos is reset to the top.
            Object item=objects[prev];
            objects[prev]=null;
            pushpos=prev;
            peekpos=pushpos;
            return item;
        }
    }

    //
    //  peek:  Get an object from the stack without changing it in
    //     any way.  Parameters are:
    //        -1 = Step backwards with modulo arithmetic (stack
    //           rotation).
    //          0 = Set to top of stack.
    //         +1 = Skip forward with modulo arithmetic (stack
    //           rotation).
    //        -2 = Step backward from last peek position
    //         +2 = Step forward from last peek position
    //     If you invoke peek(-1) to the end, where peek() returns
    //     null, you are back at the top of stack and peek will return top
    //     of stack the next time.
    //
    public Object peek(int backforth)
    {
        switch (backforth) {
        case -2:
            // Go backwards relative to the position from last modified peek.
            if (lastpeekpos == pushpos || objects[peekpos] != null) {
                peekpos=lastpeekpos-1;
            }
            break;
        case -1:
            // Go backwards one relative to current peek position.
            if (peekpos == pushpos || objects[peekpos] != null) {
                peekpos--;
            }
            break;
        case 1:
            // Go one forward compared to current peek position.
            if (peekpos != pushpos) {
                peekpos++;
            }
            break;
        case 2:
            // Go forward compared to last peek position.
            if (lastpeekpos != pushpos) {
                peekpos=lastpeekpos+1;
            }
            break;
        default:
            // Go to push position.
            peekpos=pushpos-1;
            break;
        }
        // Wraps negative or overflowing positions into 0 to maxObjects-1; for example, -1 with a
        // maximum of 32 becomes 31.
        peekpos=(peekpos+maxObjects)%maxObjects;
        if (backforth != 0) {
            lastpeekpos=peekpos;
        }
        Object ret=objects[peekpos];
        if (ret == null) {
            // Hitting the null boundary resets peekpos to the top, so the next peek(-1) starts
            // over from the newest item.
            peekpos=pushpos;
        }
        return ret;
    }

    //
    //   peek():  Peek top of stack
    //
    public Object peek()
    {

        // Back one on top of the bucket.
        peekpos=pushpos;
        // The newest item sits one slot before pushpos, wrapping from 0 to maxObjects-1.
        int top=(peekpos-1+maxObjects)%maxObjects;

        // Return whatever is there.
        return objects[top];
    }

} // Class Stack.
