package unnamed;

import javax.microedition.lcdui.Command;

/**
 * Interface used for handling command actions on screens and panels.
 */
public interface CommandHandler {

    /**
     * Handles a command activation.
     * 
     * @param command the activated command
     * @param source the item the command came from
     */
    void handleCommand(Command command, Component source);
}
