/*
 * Runs beside the canvas, easing loadProgress toward GameCanvas.getMessageAlpha and repainting
 * every 200 ms until loadProgress reaches 25600.
 */
package ixvobex;

final class AnimationThread extends Thread
{

    private final GameCanvas owner;

    AnimationThread(GameCanvas gamecanvas)
    {
        owner = gamecanvas;
    }

    public final void run()
    {
        while(owner.loadProgress < 25600) 
        {
            // The new value is two thirds old plus one third target, so from 0 toward 25600 it
            // goes 8533, then 14221; once within 256 it snaps to the target.
            int i = (owner.loadProgress << 1) / 3 + GameCanvas.getMessageAlpha(owner) / 3;
            GameCanvas gamecanvas = owner;
            gamecanvas.loadProgress = i;
            if(Math.abs(owner.loadProgress - GameCanvas.getMessageAlpha(owner)) < 256)
            {
                GameCanvas gamecanvas1 = owner;
                int j = GameCanvas.getMessageAlpha(owner);
                gamecanvas1.loadProgress = j;
            }
            owner.repaint();
            try
            {
                sleep(200L);
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
        }
    }
}
