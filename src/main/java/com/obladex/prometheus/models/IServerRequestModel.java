/*
 * Lets a model supply the object to send to the server in its place; Goal returns a trimmed copy
 * of itself.
 */
package com.obladex.prometheus.models;

public interface IServerRequestModel {
	Object buildServerRequestModel(); 
}
