package unnamed;

import java.util.Hashtable;

/**
 * 触发机制
 */
public final class TriggerManager {
    public int levelId;
    public Hashtable actors;
    public Hashtable triggers;
    public Stage currentEvent;
    public Hashtable events;
    public int currentEventId;

    /**
     * 处理触发
     * 
     * @param trig
     * @param hero
     * @return True: entity changed
     */
    public final boolean handleTrigger(TileTrigger trig, Player hero) {
        // Only triggers that belong to the current stage move the hero. currentEvent is not
        // null-checked, so an targetEventId missing from events throws here.
        if (levelId == trig.targetLevelId) {
            currentEventId = trig.targetEventId;
            currentEvent = (Stage) events.get(new Integer(currentEventId));
            // The hero and the new entity both take the trigger's target position, so the view
            // lines up with the hero after the jump.
            hero.setY(trig.targetY);
            hero.setX(trig.targetX);
            hero.setOrientation(trig.orientation);
            currentEvent.scrollX = trig.targetX;
            currentEvent.scrollY = trig.targetY;
            return true;
        }
        return false;
    }
}
