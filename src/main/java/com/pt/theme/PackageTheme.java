/*
 * Builds a package for each theme folder under resourcePath and records them all in one JSON
 * index. checkConfig runs first and loads every path from config.json. main clears and recreates
 * the working directories, then starts ten worker threads. Each worker claims the next folder
 * index through addStartIndex and runs it through copy, shell packing, zipping and output steps.
 * Each worker then reports through addEndIndex, which starts another worker or writes the index
 * file. The worker threads share mThemeJson and the two counters, and only synchronized methods
 * change them.
 */
package com.pt.theme;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;

public class PackageTheme {
	// 配置文件
	private static final String config_file_name = "config.json";

	// 主题根目录
	private static String resourcePath = "";
	// 临时目录
	private static String tmpRootPath = "";
	// 二级临时目录
	private static String tmp2RootPath = "";
	// Zip目录
	private static String zipRootPath = "";
	// 最终输出目录
	private static String outPutPath = "";

	private static String packageFilePath="";

	// quick根目录
	private static String quick_root = "";

	// 存储主题信息
	private static JSONObject mThemeJson=new JSONObject();
	/**
	 * startIndex is the last folder index handed out and endIndex counts finished folders; both
	 * start at -1, so the first claim and the first finish each yield 0.
	 */
	private static int startIndex=-1;
	private static int endIndex=-1;
	private static String[] mList;
	public static void main(String[] args) {

		if (!checkConfig()) {
			return;
		}

		// Removing and recreating the folders ensures a run starts with empty working directories;
		// mkDir after remove is needed because the later copies expect the parents to exist.
		Utils.remove(tmpRootPath);
		Utils.remove(tmp2RootPath);
		Utils.remove(zipRootPath);

		Utils.mkDir(tmpRootPath);
		Utils.mkDir(tmp2RootPath);
		Utils.mkDir(zipRootPath);

		try {
			mList = new File(resourcePath).list();
			// Each of the ten threads handles one folder; further folders are picked up by threads
			// that addEndIndex starts as earlier folders finish.
			for (int i = 0; i <10; i++){
				new Thread(new Runnable() {
					@Override
					public void run() {
						operationRes();
					}
				}).start();
			}
			// This writes mThemeJson as it stands right after the threads start; addEndIndex
			// writes it again once the last folder is counted.
			JSONObject jsonObject=new JSONObject();
			jsonObject.put("theme",mThemeJson);
			Utils.writeFile(jsonObject.toString(),new File(packageFilePath));
		} catch (Exception e) {
		}


	}
	/**
	 * Synchronized so that concurrent workers add entries to the shared JSON map one at a time.
	 */
	private synchronized static void putPackageCfg(JSONObject jsonObject,String key) {
		try{
			mThemeJson.put(key,jsonObject);
		}catch (Exception e){

		}
	}
	// 取下一个待处理的下标，全部分配完后返回-1
	private synchronized static int addStartIndex(){
		// With three folders the calls return 0, 1 and 2, then -1; with an empty list -1 >= -1
		// holds, so the first call returns -1.
		if (startIndex >= mList.length - 1) {
			return -1;
		}
		startIndex++;
		return startIndex;
	}
	private synchronized static void addEndIndex(){
		endIndex++;
		// While folders remain unclaimed and fewer have finished than were claimed, another worker
		// starts; e.g. with 12 folders the first finish gives endIndex 0 < startIndex 9, so a
		// thread claims index 10. When the last index is both claimed and finished, the index file
		// is written.
		if(startIndex<mList.length-1&&endIndex<startIndex){
			new Thread(new Runnable() {
				@Override
				public void run() {
					operationRes();
				}
			}).start();
		}else if(startIndex==mList.length-1&&endIndex==startIndex){
			try{
				JSONObject jsonObject=new JSONObject();
				jsonObject.put("theme",mThemeJson);
				Utils.writeFile(jsonObject.toString(),new File(packageFilePath));
			}catch (Exception e){

			}

		}
	}
	/**
	 * Every path that has claimed an index ends with addEndIndex, so the finish count can reach
	 * the last index and trigger the final write.
	 */
	private static void operationRes(){
		int index = addStartIndex();
		if (index < 0) {
			return;
		}
		String fileName = mList[index];

		// Skipped entries still count as finished, keeping endIndex in step with startIndex.
		if (fileName == null || fileName.equals("") || fileName.equals(".DS_Store")) {
			addEndIndex();
			return;
		}


		Utils.log(String.format("开始处理【%s】资源", fileName));

		String tmpFilePath = tmpRootPath + "/" + fileName;
		String UI_ResourcesPath = tmpFilePath + "/" + "UI_Resources";
		String filePath = resourcePath + "/" + fileName;

		Utils.mkDir(tmpFilePath);
		Utils.mkDir(UI_ResourcesPath);

		// 查看配置文件
		String themeCfgPath = String.format("%s/theme_%s.json", filePath, fileName);
		String cardPlist = "";
		String faceIndex = "";
		// 包名
		String key = "";
		// 应用名
		String name = "";
		// The theme_<folder>.json file supplies the plist name, the colour file index, the package
		// suffix and the display name; any read or parse failure stops only this folder.
		try {
			String themeCfgText = Utils.readFile(new File(themeCfgPath));
			JSONObject jsonObject = JSONObject.parseObject(themeCfgText);
			cardPlist = jsonObject.getString("cardPlist");
			faceIndex = jsonObject.getString("faceIndex");
			key = jsonObject.getString("key");
			name = jsonObject.getString("appName");
		} catch (Exception e) {
			Utils.error(String.format("[%s]主题配置文件解析失败！", fileName));
			addEndIndex();
			return;
		}

		// 加密卡牌plist
		String command = String.format("./pack_file.sh %s/%s %s", UI_ResourcesPath, cardPlist, filePath);
		// The script path is relative, so it resolves against the process's working directory.
		Utils.execShell(command);

		// 拷贝配置文件
		String jsonName = String.format("theme_%s.json", fileName);
		Utils.copy(filePath + "/" + jsonName, UI_ResourcesPath + "/" + jsonName);

		// 拷贝颜色文件
		String colorName = String.format("color%s.cardcolor", faceIndex);
		Utils.copy(filePath + "/" + colorName, UI_ResourcesPath + "/" + colorName);

		// 拷贝particle文件
		String particleDirPath = filePath + "/particle";
		Utils.copy(particleDirPath, tmpFilePath + "/particle");

		// 拷贝theme文件
		String themeDirPath = filePath + "/theme";
		Utils.copy(themeDirPath, UI_ResourcesPath + "/theme");

		// 拷贝cardstyle文件
		String cardstyleDirPath = filePath + "/cardstyle";
		Utils.copy(cardstyleDirPath, UI_ResourcesPath + "/cardstyle");

		// 拷贝cardBack文件
		String cardBackDirPath = filePath + "/cardBack";
		Utils.copy(cardBackDirPath, UI_ResourcesPath + "/cardBack");

		// 资源打包
		command = String.format("%s/bin/pack_files.sh -i %s -o %s/%s"
				+"  -ek YOUR_ENCRYPTION_KEY -es XXTEA -x .json,.cardcolor", quick_root, tmpFilePath, tmp2RootPath, fileName);
		// The packed output for this folder lands in tmp2RootPath/<folder>, which the zip step
		// below reads.
		Utils.execShell(command);

		// 压缩
		String zipPath = zipRootPath + '/' + fileName + '/';
		// The archive is written as <folder>.aac inside its own subdirectory, and that
		// subdirectory is what gets copied to assets_<folder>.
		String zipFile = fileName + ".aac";
		try {
			Utils.mkDir(zipRootPath + '/' + fileName);
			ZipUtil.fileToZip(tmp2RootPath + '/' + fileName,
					zipPath + zipFile);
		} catch (Exception e) {
			Utils.error(String.format("[%s]压缩资源失败！", fileName));
			addEndIndex();
			return;
		}

		// 移动到最终输出目录
		String outPutAssets = outPutPath + "/assets_" + fileName;
		String outPutRes = outPutPath + "/res_" + fileName;
		// Old output is deleted first so files from an earlier run cannot mix with the new copies.
		Utils.remove(outPutAssets);
		Utils.remove(outPutRes);
		String packageKey="com.hipanda.solitaire.theme."+key;
		Utils.copy(zipPath, outPutAssets);
		Utils.copy(outPutPath + "/resDefault", outPutRes);
		Utils.mkDir(outPutRes + "/drawable");
		Utils.copy(filePath + "/bg.png", outPutRes + "/drawable/");
		// The trailing "/." makes cp copy the icon folder's contents into the res folder rather
		// than the folder itself.
		Utils.copy(filePath + "/icon/.", outPutRes);

		// 修改app名字
		changeAppName(outPutRes, name, key);

		try{
			JSONObject jsonObject=new JSONObject();
			jsonObject.put("name",key);
			jsonObject.put("resDir","res_" + fileName);
			jsonObject.put("assetsDir","assets_" + fileName);

			// The entry is keyed by the fixed prefix plus the config key, so two themes with the
			// same key leave only the last one written.
			putPackageCfg(jsonObject,packageKey);
		}catch (Exception e){
		}
		Utils.log(String.format("【%s】资源处理完毕", fileName));
		addEndIndex();
	}
	private static String[] language = { "ar", "de", "es", "fr", "id", "it", "ja", "ko", "nl", "pt", "ru", "tr",
			"zh-rCN", "zh-rHK", "zh-rTW" };

	/**
	 * The base strings.xml is updated, plus one file per language, named
	 * values-<lang>/values-<lang>.xml.
	 */
	private static void changeAppName(String resPath, String name, String key) {
		changeXML(resPath + "/values/strings.xml", name);
		for (int i = 0; i < language.length; i++) {
			changeXML(resPath + "/values-" + language[i] + "/values-" + language[i] + ".xml", name);
		}
	}

	private static void changeXML(String xmlPath, String name) {
		String text = Utils.readFile(new File(xmlPath));
		// Missing or empty files are skipped; readFile returns null for directories.
		if (text == null || text.equals(""))
			return;

		// Every occurrence of the fixed placeholder text is replaced; since readFile drops line
		// breaks, the rewritten file is one line.
		text = text.replace("Soccer Theme", name);

		Utils.writeFile(text, new File(xmlPath));

	}

	private static boolean checkConfig() {

		File config = new File(config_file_name);
		// On first run a template with the current empty values is written and false is returned,
		// so nothing runs until the file is filled in.
		if (!config.exists()) {
			try {
				config.createNewFile();

				JSONObject jsonObject = new JSONObject();
				jsonObject.put("resourcePath", resourcePath);
				jsonObject.put("tmpRootPath", tmpRootPath);
				jsonObject.put("tmp2RootPath", tmp2RootPath);
				jsonObject.put("zipRootPath", zipRootPath);
				jsonObject.put("outPutPath", outPutPath);
				jsonObject.put("packageFilePath", packageFilePath);
				jsonObject.put("quick_root", quick_root);
				Utils.writeFile(jsonObject.toString(), config);
			} catch (IOException e) {
				e.printStackTrace();
				Utils.log("创建配置文件失败！");
			}

			Utils.log("请补全配置信息！");
			return false;
		}

		// Missing keys come back as null from getString rather than failing, so only unreadable or
		// malformed JSON reaches the catch.
		try {
			String configStr = Utils.readFile(config);
			JSONObject jsonObject = JSONObject.parseObject(configStr);
			resourcePath = jsonObject.getString("resourcePath");
			tmpRootPath = jsonObject.getString("tmpRootPath");
			tmp2RootPath = jsonObject.getString("tmp2RootPath");
			zipRootPath = jsonObject.getString("zipRootPath");
			outPutPath = jsonObject.getString("outPutPath");
			packageFilePath=jsonObject.getString("packageFilePath");
			quick_root = jsonObject.getString("quick_root");

		} catch (Exception e) {
			Utils.log("解析配置文件失败！");
			return false;
		}

		return true;
	}
}
