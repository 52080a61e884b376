/*
 * Forwards each SessionFactory call to the factory that HibernateUtil registered under one id.
 * Each Session returned is given a transaction at once and wrapped so that its close first runs
 * HibernateUtil.beforeClose. The first session and transaction on a thread fill HibernateUtil's
 * slots, and later ones are tracked.
 */
package com.solvano.util;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

class SessionFactoryHandler implements InvocationHandler {
	
	protected SessionFactory hsf;
	
	public InvocationHandler init(String id){
		// Looked up once here; each proxy keeps this factory for its life.
		hsf = HibernateUtil.hsfMap.get(id);
		return this; 
	}
	
	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		try {
			Object result = method.invoke(hsf, args);
			
			if(result instanceof Session){
				Transaction tx;
				
				try{
					// If the transaction cannot begin, the session is closed before the error is
					// rethrown, so it is not left open and untracked.
					tx = ((Session)result).beginTransaction();
				}catch (RuntimeException e) {
					((Session)result).close();
					throw e;
				}
				
				if(HibernateUtil.transactionTL.get() == null){
					HibernateUtil.transactionTL.set(tx);
				}else{
					HibernateUtil.track(tx);
				}
				
				result = Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), result.getClass().getInterfaces(), new InvocationHandler() {
					protected Session obj;
					
					protected InvocationHandler init(Session obj){
						this.obj = obj;
						return this;
					}
					
					@Override
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						try{
							// Rolls back the transaction in the thread slot for the current
							// session and its own one for any other, then clears the slots and
							// tracking for this session before the real close.
							if((args == null || args.length == 0) && method.getName().equals("close")){
								HibernateUtil.beforeClose(obj, proxy);
							}

							// Return values are passed back unwrapped, unlike the session wrapper
							// in HibernateUtil.proxyMe.
							return method.invoke(obj, args);
							
						}catch (InvocationTargetException e) {
							throw e.getTargetException();
						}
					}
				}.init((Session)result));
				
				if(HibernateUtil.sessionTL.get() == null){
					HibernateUtil.sessionTL.set((Session)result);
				}else{
					HibernateUtil.track(result);
				}
			}
			
			return result;
			
		}catch (InvocationTargetException e) {
			throw e.getTargetException();
		}
	}
}
