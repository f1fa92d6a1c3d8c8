/*
 * Publishes status messages for one chat to the destination /topic/chat/{chatId}/status through
 * Spring's messaging template, so that chat's subscribers receive each update.
 */
package com.valdador.pwfl.prompting.status;

import com.valdador.pwfl.impl.status.StatusService;

import lombok.RequiredArgsConstructor;

import org.springframework.messaging.simp.SimpMessagingTemplate;

@RequiredArgsConstructor
public class WebsocketStatusService implements StatusService {

  private final String chatId;
  private final SimpMessagingTemplate messagingTemplate;

  @Override
  public void sendStatusUpdate(String message) {
    messagingTemplate.convertAndSend("/topic/chat/" + chatId + "/status", message);
  }

}
