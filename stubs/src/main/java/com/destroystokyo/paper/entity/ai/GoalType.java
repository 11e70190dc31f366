// Stands in for Paper's GoalType.
package com.destroystokyo.paper.entity.ai;

public enum GoalType
{
    MOVE,
    LOOK,
    TARGET
}
