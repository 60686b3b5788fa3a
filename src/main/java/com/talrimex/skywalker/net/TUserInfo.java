/*
 * Plain account fields that NetInterface copies into login and register URLs.
 */
package com.talrimex.skywalker.net;

/**
* 用户信息,依据服务器返回格式定义
*/
public class TUserInfo
{
	public String username;
	public String email;
	public String phone;
	public String password;
	public String rePwd;
}
