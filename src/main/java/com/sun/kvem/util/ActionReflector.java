/*
 * Lets one listener serve many buttons by treating each action command as a method name.
 */
package com.sun.kvem.util;

import com.sun.kvem.environment.Debug;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Calls the target's public no-argument method named by the event's action command.
 */
public class ActionReflector implements ActionListener {

    private static final Debug debug = Debug.create(ActionReflector.class);

    private final Object target;

    public ActionReflector(Object target) {
        this.target = target;
    }

    public void actionPerformed(ActionEvent event) {
        // Any failure, such as no public method of that name or an exception inside it, is
        // swallowed, and its trace is printed only when kvem.debug is 1 or more.
        try {
            target.getClass().getMethod(event.getActionCommand()).invoke(target);
        } catch (Exception exception) {
            debug.exception(1, exception);
        }
    }
}
