package unnamed;

import java.util.Hashtable;

/**
 * 触发机制
 */
public final class TriggerManager {
    public int levelId;
    public Hashtable actors;
    public Hashtable triggers;
    public Stage currentEntity;
    public Hashtable events;
    public int currentEntityId;

    /**
     * 处理触发
     * 
     * @param trig
     * @param hero
     * @return True: entity changed
     */
    public final boolean handleTrigger(TileTrigger trig, Player hero) {
        // Only triggers that belong to the current stage move the hero. currentEntity is not
        // null-checked, so an entityId missing from events throws here.
        if (levelId == trig.stageId) {
            currentEntityId = trig.entityId;
            currentEntity = (Stage) events.get(new Integer(currentEntityId));
            // The hero and the new entity both take the trigger's target position, so the view
            // lines up with the hero after the jump.
            hero.setY(trig.targetY);
            hero.setX(trig.targetX);
            hero.setOrientation(trig.orientation);
            currentEntity.scrollX = trig.targetX;
            currentEntity.scrollY = trig.targetY;
            return true;
        }
        return false;
    }
}
