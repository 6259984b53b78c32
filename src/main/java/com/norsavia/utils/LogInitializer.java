package com.norsavia.utils;

import com.norsavia.common.PlatformSettings;

import java.io.File;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.appender.ConsoleAppender;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.builder.api.AppenderComponentBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilderFactory;
import org.apache.logging.log4j.core.config.builder.api.LayoutComponentBuilder;
import org.apache.logging.log4j.core.config.builder.impl.BuiltConfiguration;

/**
 * Sets up log4j for a program: info and up go to the console and to logs/name.log under the home
 * folder, which rolls over at each start and at 10 MB.
 */
public class LogInitializer
{
    /**
     * count is the number of rolled files kept, named name.log.1 up to name.log.count; once that
     * many exist, the oldest is dropped at each rollover.
     */
    public static void initalizeLog(String name, int count)
    {
        // The path depends on processmanager.home at the time of this call, so the property must
        // be set before.
        File logFile = new File(new File(PlatformSettings.GetHomeDirectory(), "logs"), name + ".log");
        ConfigurationBuilder<BuiltConfiguration> builder = ConfigurationBuilderFactory.newConfigurationBuilder();
        // The program logs from its own shutdown hook, so log4j must not stop before it.
        builder.setShutdownHook("disable");
        // %-5level pads the level to five characters so messages line up; %t is the thread name.
        LayoutComponentBuilder layout = builder.newLayout("PatternLayout").addAttribute("pattern", "%d %-5level [%t] %msg%n");
        builder.add(builder.newAppender("Console", "Console").addAttribute("target", ConsoleAppender.Target.SYSTEM_OUT).add(layout));
        AppenderComponentBuilder file = builder.newAppender("File", "RollingFile")
                .addAttribute("fileName", logFile.getPath())
                .addAttribute("filePattern", logFile.getPath() + ".%i")
                .add(layout)
                .addComponent(builder.newComponent("Policies")
                        .addComponent(builder.newComponent("OnStartupTriggeringPolicy"))
                        .addComponent(builder.newComponent("SizeBasedTriggeringPolicy").addAttribute("size", "10 MB")))
                .addComponent(builder.newComponent("DefaultRolloverStrategy").addAttribute("max", count));
        builder.add(file);
        // With the root at INFO, debug and trace from every logger are dropped, and both appenders
        // get each remaining message.
        builder.add(builder.newRootLogger(Level.INFO).add(builder.newAppenderRef("Console")).add(builder.newAppenderRef("File")));
        Configurator.initialize(builder.build());
    }
}
