/*
 * Declares the operations of the device-side MQTT layer. Attribute, event, register and remote
 * updates take lists of key-value entries and return a delivery future, while
 * uploadDeviceAttributes returns nothing. RPC replies come either as a response object or as
 * success flag, request ids and method. Incoming default, system and service messages arrive as
 * topic and string.
 */
package com.dortavel.ipcbutlerframe.common.mqttservice;

import com.dortavel.ipcbutlercommon.common.entity.mqttmsg.MqttDeliveryFuture;
import com.dortavel.ipcbutlercommon.common.entity.mqttmsg.RpcCommandResponse;
import com.dortavel.ipcbutlercommon.common.entity.mqttmsg.data.KvEntry;
import com.dortavel.ipcbutlercommon.common.vo.register.FacilityRegisterInfo;

import java.util.List;

public interface MqttService {


      MqttDeliveryFuture onDeviceAttributesUpdate(List<KvEntry> data);
      MqttDeliveryFuture onDeviceEventUpdate(List<KvEntry> data);

      MqttDeliveryFuture onDeviceRegisterUpdate(List<KvEntry> data, FacilityRegisterInfo facilityRegisterInfo);

      void onDeviceRpcResponse(RpcCommandResponse rpcCommandResponse);

      public void onDeviceRpcCommonResponse(boolean isSuccess, int requestId, String bizRequestId, String method);

      void onDefaultMessage(String topic, String command);

      void onSystemMessage(String topic, String message);

      void onServiceMessage(String topic, String command);


      void uploadDeviceAttributes(List<KvEntry> kvList, FacilityRegisterInfo facilityRegisterInfo);

      MqttDeliveryFuture onDeviceRemoteUpdate(List<KvEntry> data, FacilityRegisterInfo facilityRegisterInfo);
}
