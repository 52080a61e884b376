package example;

import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * The example app that Start launches: logs one line through log4j and prints its arguments.
 */
public class ExampleApp{
	public static void main(String[] args){
		Logger.getLogger(ExampleApp.class).info("example app started");
		System.out.println("ExampleApp args: " + Arrays.toString(args));
	}
}
