/*
 * Registers itself with FactoryManager when constructed and lazily creates one shared RobotImpl,
 * taking the lock only while it is first built.
 */
package com.privarex.camera.factory;

import com.privarex.camera.FactoryManager;
import com.privarex.camera.IRobot;

public class RobotFactory implements IRobot.IFactory
{
    public RobotFactory()
    {
        FactoryManager.registerFactory(this);
    }

    protected void finalize() throws Throwable
    {
        super.finalize();
        FactoryManager.unregisterFactory(this);
    }

    private RobotImpl robot;

    @Override
    public IRobot getInstance()
    {
        // The second null check inside the lock keeps two first callers from each making a robot.
        if (robot == null) {
            synchronized (this) {
                if (robot == null) {
                    robot = new RobotImpl();
                }
            }
        }

        return robot;
    }
}
