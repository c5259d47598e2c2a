/*
 * Declares the server's endpoints as methods that HttpManager's proxy turns into POST requests, so
 * adding an endpoint needs only a new method here. Every method takes the callback first and an
 * HttpMethod second, then its form fields in the order they are sent, each marked with
 * @ProtcolParam. For example, getAdv(event, HttpMethod.POST, token) posts access_token=token to
 * SERVER_URL plus /api/getAdv. Calls block until the reply, and a Bitmap field such as u_img only
 * goes as a PNG file part when the call passes HttpMethod.PICPOST.
 */
package com.meldador.datacenter;

import android.graphics.Bitmap;

import com.meldador.datacenter.HttpManager.HttpMethod;
import com.meldador.datacenter.annotation.ProtcolParam;
import com.meldador.datacenter.annotation.Url;

/**
 * 数据中心：每个方法对应服务器的一个接口。@Url 是接口路径，@ProtcolParam 是表单字段名；
 * HttpManager.getDataCenter() 的代理读取这些注解发出请求，结果回调给 IDataCenterEvent。
 */
public interface IDataCenter
{
	/**
	 * 请求结果回调
	 */
	public interface IDataCenterEvent
	{
		/**
		 * Called only when the HTTP status is exactly 200, with the whole body decoded as UTF-8.
		 * It runs on the thread that made the call and before that call returns, so a caller on a
		 * worker thread must pass results to the UI thread itself, as MainActivity does through
		 * its Handler. A 200 reply can still report failure inside the JSON; MainActivity checks
		 * its own code field for that.
		 */
		public void onDataRequestSucc(String jsonStr);

		/**
		 * errorCode is the HTTP status when the server answered with anything but 200, and jsonStr
		 * is then the response body, or "" when none was sent. When the request fails with an
		 * IOException, such as passing the 10-second connect or 20-second read limit, errorCode is
		 * -1 and jsonStr holds the exception's text, not JSON. It runs synchronously on the
		 * calling thread, like onDataRequestSucc.
		 */
		public void onDataRequestFail(int errorCode, String jsonStr);
	}

	/** 登录 */
	@Url(url = "/api/getLogin")
	public void getLogin(IDataCenterEvent event, HttpMethod method, @ProtcolParam("app_key") String app_key, @ProtcolParam("name") String name, @ProtcolParam("password") String password);

	/** 验证邮箱 */
	@Url(url = "/api/getEmail")
	public void getEmail(IDataCenterEvent event, HttpMethod method, @ProtcolParam("app_key") String app_key, @ProtcolParam("email") String email);

	/** 验证用户名 */
	@Url(url = "/api/getUserName")
	public void getUserName(IDataCenterEvent event, HttpMethod method, @ProtcolParam("app_key") String app_key, @ProtcolParam("uname") String uname);

	/** 注册 */
	@Url(url = "/api/getRegister")
	public void getRegister(IDataCenterEvent event, HttpMethod method, @ProtcolParam("app_key") String app_key, @ProtcolParam("email") String email, @ProtcolParam("uname") String uname, @ProtcolParam("password") String password, @ProtcolParam("sex") int sex, @ProtcolParam("phone") String phone);

	/** 用户资料 */
	@Url(url = "/api/getUserData")
	public void getUserData(IDataCenterEvent event, HttpMethod method, @ProtcolParam("access_token") String access_token, @ProtcolParam("uid") int uid);

	/** 用户编辑 */
	@Url(url = "/api/getUserEdit")
	public void getUserEdit(IDataCenterEvent event, HttpMethod method, @ProtcolParam("access_token") String access_token, @ProtcolParam("phone") String phone, @ProtcolParam("uname") String uname, @ProtcolParam("sex") int sex, @ProtcolParam("uid") int uid, @ProtcolParam("u_img") Bitmap u_img);

	/** 栏目分组 */
	@Url(url = "/api/getXYZL")
	public void getXYZL(IDataCenterEvent event, HttpMethod method, @ProtcolParam("access_token") String access_token, @ProtcolParam("cid") int cid, @ProtcolParam("page") int page, @ProtcolParam("limit") int limit);

	/** 栏目更多 */
	@Url(url = "/api/getMart")
	public void getMart(IDataCenterEvent event, HttpMethod method, @ProtcolParam("access_token") String access_token, @ProtcolParam("cid") int cid, @ProtcolParam("page") int page, @ProtcolParam("limit") int limit);

	/** 广告 */
	@Url(url = "/api/getAdv")
	public void getAdv(IDataCenterEvent event, HttpMethod method, @ProtcolParam("access_token") String access_token);

	/** 文章内容 */
	@Url(url = "/api/getContent")
	public void getContent(IDataCenterEvent event, HttpMethod method, @ProtcolParam("access_token") String access_token, @ProtcolParam("id") int id);

	/** 收藏：action 为 get、add、del */
	@Url(url = "/api/getFavorite")
	public void getFavorite(IDataCenterEvent event, HttpMethod method, @ProtcolParam("access_token") String access_token, @ProtcolParam("uid") int uid, @ProtcolParam("aid") int aid, @ProtcolParam("action") String action, @ProtcolParam("page") int page, @ProtcolParam("limit") int limit);

	/** 评论列表 */
	@Url(url = "/api/getComment")
	public void getComment(IDataCenterEvent event, HttpMethod method, @ProtcolParam("access_token") String access_token, @ProtcolParam("aid") int aid, @ProtcolParam("page") int page, @ProtcolParam("limit") int limit);

	/** 发表评论 */
	@Url(url = "/api/getAddComment")
	public void getAddComment(IDataCenterEvent event, HttpMethod method, @ProtcolParam("access_token") String access_token, @ProtcolParam("aid") int aid, @ProtcolParam("uid") int uid, @ProtcolParam("content") String content);

	/** 投票结果 */
	@Url(url = "/api/getVote")
	public void getVote(IDataCenterEvent event, HttpMethod method, @ProtcolParam("access_token") String access_token, @ProtcolParam("aid") int aid);

	/** 投票：type 为 good、ordinary、no_good */
	@Url(url = "/api/getAddVote")
	public void getAddVote(IDataCenterEvent event, HttpMethod method, @ProtcolParam("access_token") String access_token, @ProtcolParam("aid") int aid, @ProtcolParam("type") String type);

	/** 多空详情 */
	@Url(url = "/api/getDk")
	public void getDk(IDataCenterEvent event, HttpMethod method, @ProtcolParam("access_token") String access_token, @ProtcolParam("aid") int aid);

	/** 多空评论：type 1 多，2 空，3 全部 */
	@Url(url = "/api/getDKComment")
	public void getDKComment(IDataCenterEvent event, HttpMethod method, @ProtcolParam("access_token") String access_token, @ProtcolParam("aid") int aid, @ProtcolParam("page") int page, @ProtcolParam("type") int type, @ProtcolParam("limit") int limit);

	/** 发表多空理由 */
	@Url(url = "/api/getDKAddComment")
	public void getDKAddComment(IDataCenterEvent event, HttpMethod method, @ProtcolParam("access_token") String access_token, @ProtcolParam("aid") int aid, @ProtcolParam("uid") int uid, @ProtcolParam("type") int type, @ProtcolParam("content") String content);

	/** 机构/专家及其最新文章 */
	@Url(url = "/api/getEXPERT")
	public void getEXPERT(IDataCenterEvent event, HttpMethod method, @ProtcolParam("access_token") String access_token, @ProtcolParam("cid") int cid);

	/** 机构/专家列表 */
	@Url(url = "/api/getExpertList")
	public void getExpertList(IDataCenterEvent event, HttpMethod method, @ProtcolParam("access_token") String access_token, @ProtcolParam("cid") int cid, @ProtcolParam("page") int page, @ProtcolParam("limit") int limit);

	/** 专家的文章 */
	@Url(url = "/api/getExpertUser")
	public void getExpertUser(IDataCenterEvent event, HttpMethod method, @ProtcolParam("access_token") String access_token, @ProtcolParam("did") int did, @ProtcolParam("page") int page, @ProtcolParam("limit") int limit);

	/** 问答三组 */
	@Url(url = "/api/getQuestion")
	public void getQuestion(IDataCenterEvent event, HttpMethod method, @ProtcolParam("access_token") String access_token);

	/** 问答一组的一页 */
	@Url(url = "/api/getQuestionList")
	public void getQuestionList(IDataCenterEvent event, HttpMethod method, @ProtcolParam("access_token") String access_token, @ProtcolParam("is_status") int is_status, @ProtcolParam("cid") int cid, @ProtcolParam("page") int page, @ProtcolParam("limit") int limit);

	/** 提问 */
	@Url(url = "/api/getAddQuestion")
	public void getAddQuestion(IDataCenterEvent event, HttpMethod method, @ProtcolParam("access_token") String access_token, @ProtcolParam("content") String content, @ProtcolParam("uid") int uid, @ProtcolParam("uname") String uname);
}
