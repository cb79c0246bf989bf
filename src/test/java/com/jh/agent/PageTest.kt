package com.jh.agent

import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.openqa.selenium.By
import org.openqa.selenium.chrome.ChromeDriver
import org.openqa.selenium.chrome.ChromeOptions
import stubs.Gateway

/** The page in headless Chromium against the stand-in gateway, with a small stand-in for the JHA bridge. */
class PageTest {
    @Test fun pageListsOpensAnswersAndTypesToSessions() {
        val said = ArrayList<String>()
        val gw = Gateway(out = { synchronized(said) { said.add(it) } })
        val token = gw.pair(gw.link.substringAfter("p="))
        gw.agent(JSONObject("""{"sid":"s1","name":"빌드","status":"idle","summary":"요약","pending":[
            {"req_id":"r1","tool":"Bash","title":"make"},{"req_id":"q1","questions":[{"question":"어느 쪽?"}]}]}"""))
        System.setProperty("webdriver.chrome.driver", "/usr/bin/chromedriver")
        val d = ChromeDriver(ChromeOptions().setBinary("/usr/bin/chromium").addArguments("--headless=new", "--no-sandbox",
            "--disable-gpu", "--ignore-certificate-errors", "--disable-background-networking", "--disable-component-update", "--no-first-run"))
        fun until(f: () -> Boolean) { val end = System.currentTimeMillis() + 10_000; while (!f()) { check(System.currentTimeMillis() < end); Thread.sleep(50) } }
        fun calls() = d.executeScript("return calls") as List<*>
        try {
            d.executeCdpCommand("Page.addScriptToEvaluateOnNewDocument", mapOf("source" to """
                const store = {url: '${gw.base}', token: '$token'}; window.calls = []
                window.JHA = new Proxy({get: k => store[k] ?? null, set: (k, v) => { store[k] = v }, takeOpen: () => null},
                  {get: (o, k) => o[k] || ((...a) => { calls.push(k + ':' + a.join(',')) })})"""))
            d.get(File("src/main/assets/web/index.html").toURI().toString())
            until { d.findElement(By.id("list")).text == "빌드 · idle · 대기 2" }
            d.findElement(By.className("item")).click()
            assertEquals(listOf("focus:s1"), calls())
            d.findElement(By.xpath("//button[text()='허용']")).click()
            until { d.findElements(By.cssSelector("#pending .card")).size == 1 }
            d.findElement(By.cssSelector("#pending textarea")).sendKeys("왼쪽")
            d.findElement(By.xpath("//div[@id='pending']//button[text()='보내기']")).click()
            d.findElement(By.id("text")).sendKeys("ls")
            d.findElement(By.id("send")).click()
            until { synchronized(said) { said.containsAll(listOf("응답 s1/r1: 허용", "응답 s1/q1: 답 왼쪽", "입력 s1: ls")) } }
            assertEquals(listOf("focus:s1", "rawInput:true", "rawInput:false"), calls())
            assertEquals(listOf(1L, 0L), listOf(d.executeScript("return JHA_back()"), d.executeScript("return JHA_back()")))
        } finally { d.quit(); gw.stop() }
    }
}
