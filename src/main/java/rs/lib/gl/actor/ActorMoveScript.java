package rs.lib.gl.actor;

import yo.lib.gl.stage.landscape.LandscapeActor;

/**
 * A script that moves its actor between two x bounds of the view (minX, maxX, in view pixels);
 * leftBound and rightBound are those bounds in the world at the actor's depth, widened by the
 * actor's width so that it leaves the view wholly before it is out of them.
 */
public class ActorMoveScript extends ActorScript {
    public float minX;
    public float maxX;

    public ActorMoveScript(LandscapeActor actor) {
        super(actor);
    }

    /**
     * For example, a view edge at world x 100 and an actor 20 wide give a left bound of 80 and a
     * right bound of 120.
     */
    public float getLeftBound() {
        return actor.getLandscapeView().getProjector().screenToWorldX(minX, actor.getWorldZ()) - actor.getWidth();
    }

    public float getRightBound() {
        return actor.getLandscapeView().getProjector().screenToWorldX(maxX, actor.getWorldZ()) + actor.getWidth();
    }
}
