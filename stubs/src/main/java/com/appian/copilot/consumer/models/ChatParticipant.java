// Stand-in for the hosting platform's copilot chat participant model.
package com.appian.copilot.consumer.models;

/**
 * Who sends or receives a chat message.
 */
public enum ChatParticipant {
    USER,
    LLM
}
