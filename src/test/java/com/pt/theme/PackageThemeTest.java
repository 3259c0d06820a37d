package com.pt.theme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class PackageThemeTest {

	@TempDir
	File dir;

	// 在目录dir中以独立的java进程运行程序，返回其全部输出
	static String run(File dir) throws Exception {
		ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "com.pt.theme.PackageTheme");
		Process process = builder.directory(dir).redirectErrorStream(true).start();
		InputStream in = process.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int len;
		while ((len = in.read(buffer)) > 0) {
			out.write(buffer, 0, len);
		}
		process.waitFor();
		return out.toString("UTF-8");
	}

	@Test
	public void firstRunWritesEmptyConfigAndBrokenConfigIsRefused() throws Exception {
		assertTrue(run(dir).contains("请补全配置信息！"));
		JSONObject config = JSONObject.parseObject(Utils.readFile(new File(dir, "config.json")));
		assertEquals(7, config.size());
		for (String key : new String[] { "resourcePath", "tmpRootPath", "tmp2RootPath", "zipRootPath", "outPutPath",
				"packageFilePath", "quick_root" }) {
			assertEquals("", config.getString(key));
		}

		File broken = new File(dir, "broken");
		broken.mkdir();
		Utils.writeFile("not json", new File(broken, "config.json"));
		assertTrue(run(broken).contains("解析配置文件失败！"));
		assertEquals(1, broken.list().length);
	}
}
