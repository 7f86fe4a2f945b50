// Stand-in for the host platform's kd.bos.schedule.api.MessageHandler: the channel a task reports through (the project only passes it on).
package kd.bos.schedule.api;

public class MessageHandler {
}
