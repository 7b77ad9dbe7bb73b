/*
 * Implements both push operations by delegating to the static PushSender.sendPushMsg overloads.
 * Spring registers it as a component.
 */
package com.bradevan.safe.service;

import com.bradevan.safe.utils.PushSender;

import org.springframework.remoting.rmi.RmiProxyFactoryBean;
import org.springframework.stereotype.Component;

@Component
public class PushRmiServiceImpl implements PushRmiService {

    @Override
    public void push(String uid,String msg) {
        PushSender.sendPushMsg(uid, msg);
    }

    @Override
    public void push(String msg) {
        PushSender.sendPushMsg(msg);
    }

    /**
     * Builds a client-side RMI proxy for PushRmiService.
     */
    public static void main(String[] args) {
        RmiProxyFactoryBean rmiProxyFactory = new RmiProxyFactoryBean();
        // Points at the RMI registry on localhost port 1099 under the name PushRmiService, with
        // PushRmiService as the proxy's interface.
        rmiProxyFactory.setServiceUrl("rmi://localhost:1099/PushRmiService");
        rmiProxyFactory.setServiceInterface(PushRmiService.class);
        try {
            rmiProxyFactory.afterPropertiesSet();
        } catch (Exception e) {
        }
        PushRmiService pushRmiService = (PushRmiService) rmiProxyFactory.getObject();
    }

}
