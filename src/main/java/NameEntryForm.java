/*
 * Form that asks for a player name of up to 8 characters after a game; on confirmation it stores
 * the name with the current score, saves the table and returns to the main canvas in the state
 * given as slot.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class NameEntryForm extends Form implements CommandListener {

    private int slot;
    TextField nameField = new TextField("Your name:", "", 8, TextField.ANY);
      
    public NameEntryForm(int slot) {
        super(FlyberMidlet.APP_NAME);
        this.slot = slot;
        append(nameField);
        addCommand(new Command("确定", Command.BACK, 1));
        setCommandListener(this);

    }
    
    public void commandAction(Command c, Displayable s) {
        if (c.getCommandType() == Command.BACK) {
            MainCanvas.insertScore(nameField.getString().toLowerCase(),
            BalloonGame.score);
            MainCanvas.saveScores();  
        	MainCanvas.state = slot;
            Display.getDisplay(FlyberMidlet.instance).setCurrent(FlyberMidlet.mainScreen);  
             // In state 1 the main canvas runs as a Runnable after pending display events;
             // otherwise the score is reset to 0 for the next game.
             if (MainCanvas.state == 1) {
                 Display.getDisplay(FlyberMidlet.instance).callSerially(FlyberMidlet.mainScreen);
             } else {
            	 BalloonGame.score = 0;
             }

        }
    }

}
