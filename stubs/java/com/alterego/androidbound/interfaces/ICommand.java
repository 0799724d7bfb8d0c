// Stand-in for the AndroidBound library (not served by any registry): a command a view can run.
package com.alterego.androidbound.interfaces;

public interface ICommand {

    ICommand empty = new ICommand() {
        @Override
        public boolean canExecute(Object parameter) {
            return false;
        }

        @Override
        public void execute(Object parameter) {
        }
    };

    boolean canExecute(Object parameter);

    void execute(Object parameter);
}
