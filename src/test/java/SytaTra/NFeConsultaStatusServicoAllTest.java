/*
 * Checks the status query end to end. A stub HTTPS service, started once for all tests, is reached
 * through the program's proxy tunnel. Each run passes main the same five arguments the ERP would
 * and then reads the XML file main writes. Parameter files are copies of the stub's loader file
 * with one Base64-encoded tag changed. The last two tests call readXmlParam and
 * readXmlFromStringStatusPair directly.
 */
package SytaTra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs main as the ERP does, against the stand-in of stubs/start.sh (state 33 paused), reached
 * through the program's proxy setting, and reads the result file.
 */
class NFeConsultaStatusServicoAllTest {

  /**
   * A static folder shared by every test. It holds the stub's keys, its log, the parameter files
   * and the results, and each run overwrites resultado.xml.
   */
  @TempDir
  static Path dir;
  static Process standIn;

  @BeforeAll
  static void startStandIn() throws Exception {
    int port;
    // A free port is found by binding port 0 and then releasing it before the stub binds it.
    try (ServerSocket free = new ServerSocket(0)) {
      port = free.getLocalPort();
    }
    Path log = dir.resolve("standin.log");
    // The third argument pauses state code 33, which is why RJ reports 108 in the all-states test.
    standIn = new ProcessBuilder("bash", "stubs/start.sh", dir.toString(), String.valueOf(port), "33")
            .redirectErrorStream(true).redirectOutput(log.toFile()).start();
    // Polls up to 600 times every 100 ms, about 60 s in all, for "listening". It fails at once,
    // showing the log, if the process exits.
    for (int i = 0; i < 600 && !Files.readString(log).contains("listening"); i++) {
      assertTrue(standIn.isAlive(), Files.readString(log));
      Thread.sleep(100);
    }
  }

  @AfterAll
  static void stopStandIn() {
    standIn.destroy();
  }

  /**
   * The arguments are state, parameter file, output folder, base name of the result file, and NFe
   * or CTe. The result is read from folder/base.xml in ISO-8859-1, the encoding the file declares.
   */
  static String run(String uf, Path param, String tipo) throws Exception {
    NFeConsultaStatusServicoAll.main(new String[] { uf, param.toString(), dir.toString(), "resultado", tipo });
    return Files.readString(dir.resolve("resultado.xml"), StandardCharsets.ISO_8859_1);
  }

  static Path param() {
    return dir.resolve("loader-param.xml");
  }

  /** A copy of the stand-in's loader parameter file with one tag set to the Base64 of value. */
  static Path param(String tag, String value) throws IOException {
    Path copy = dir.resolve(tag + ".xml");
    // The replacement keeps the closing tag's '<'. The value is encoded with the platform default
    // charset before Base64.
    Files.writeString(copy, Files.readString(param()).replaceAll("<" + tag + ">[^<]*<",
            "<" + tag + ">" + Base64.getEncoder().encodeToString(value.getBytes()) + "<"));
    return copy;
  }

  @Test
  void nfeStatusOfOneState() throws Exception {
    assertEquals("<?xml version='1.0' encoding='ISO-8859-1'?>"
            + "<retConsSit versao=\"2.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\"><RetConsSituacao><UF>35</UF>"
            + "<NomeUF>SP</NomeUF><cStat>107</cStat><xRetorno>Servico em Operacao</xRetorno></RetConsSituacao></retConsSit>",
            run("SP", param(), "NFe"));
  }

  @Test
  void cteStatusOfOneState() throws Exception {
    String result = run("MG", param(), "CTe");
    assertTrue(result.contains("<retConsSit versao=\"2.00\" xmlns=\"http://www.portalfiscal.inf.br/cte\">"
            + "<RetConsSituacao><UF>31</UF><NomeUF>MG</NomeUF><cStat>107</cStat><xRetorno>Servico em Operacao</xRetorno>"), result);
    // The stub's log line confirms the CTe host, path and cUF that were actually called.
    assertTrue(Files.readString(dir.resolve("standin.log"))
            .contains("cte.fazenda.mg.gov.br/cte/services/CteStatusServico cUF=31 cStat=107"));
  }

  @Test
  void nfeStatusOfEveryStateInOrder() throws Exception {
    Matcher m = Pattern.compile("<UF>(\\d+)</UF><NomeUF>(\\w+)</NomeUF><cStat>(\\d+)</cStat>")
            .matcher(run("all", param(), "NFe"));
    List<String> found = new ArrayList<>();
    while (m.find())
      found.add(m.group(1) + " " + m.group(2) + " " + m.group(3));
    // The list follows ascending state codes, and only 33 RJ reports 108 because of the paused
    // code.
    assertEquals(List.of("11 RO 107", "12 AC 107", "13 AM 107", "14 RR 107", "15 PA 107", "16 AP 107", "17 TO 107",
            "21 MA 107", "22 PI 107", "23 CE 107", "24 RN 107", "25 PB 107", "26 PE 107", "27 AL 107", "28 SE 107",
            "29 BA 107", "31 MG 107", "32 ES 107", "33 RJ 108", "35 SP 107", "41 PR 107", "42 SC 107", "43 RS 107",
            "50 MS 107", "51 MT 107", "52 GO 107", "53 DF 107"), found);
  }

  @Test
  void proxyRefusingTheCredentialsGivesTheConnectionError() throws Exception {
    // A wrong proxy password makes the stub answer 407. conectaProxy then throws with that status
    // line, which is why 407 appears in the error text.
    String result = run("RS", param("param_19", "errada"), "NFe");
    // The message is checked in two parts that leave out the character after "N".
    assertTrue(result.contains("<UF>43</UF><NomeUF>RS</NomeUF><cStat>999</cStat><xRetorno>N")
            && result.contains("o foi possivel conectar ao WEBSERVICE") && result.contains("407"), result);
  }

  @Test
  void wrongPasswordExpiredCertificateAndUnknownStateGiveErrorResults() throws Exception {
    assertTrue(run("SP", param("param_11", "errada"), "NFe")
            .contains("<cStat>999</cStat><xRetorno>ERRO - Senha do Certificado Digital esta incorreta"));
    // param_9 points to the expired certificate file in the shared folder.
    assertTrue(run("SP", param("param_9", dir.resolve("expirado.p12").toString()), "NFe")
            .contains("<cStat>999</cStat><xRetorno>ERRO - Certificado Expirado!</xRetorno>"));

    String result = run("XX", param(), "NFe");
    assertTrue(result.contains("<UF>XX</UF><NomeUF>TODOS</NomeUF><cStat>999</cStat><xRetorno>ERRO - Par")
            && result.contains("metros para Consulta Incorretos"), result);
    // Parsing the file shows that the error result is still well-formed XML with retConsSit as its
    // root.
    assertEquals("retConsSit", DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(dir.resolve("resultado.xml").toFile()).getDocumentElement().getTagName());
  }

  @Test
  void serviceNotTrustedByNFeCacertsAllIsNotQueried() throws Exception {
    Path conf = Files.createDirectories(dir.resolve("conf-vazia"));
    KeyStore empty = KeyStore.getInstance("JKS");
    empty.load(null, null);
    // An empty JKS is saved as NFeCacertsAll with the password the socket factory uses. param_5
    // points to its folder, so no server certificate is trusted and the TLS handshake fails.
    try (OutputStream out = Files.newOutputStream(conf.resolve("NFeCacertsAll"))) {
      empty.store(out, "changeit".toCharArray());
    }
    String result = run("SP", param("param_5", conf.toString()), "NFe");
    assertTrue(result.contains("<UF>35</UF><NomeUF>SP</NomeUF><cStat>999</cStat>")
            && result.contains("o foi possivel conectar ao WEBSERVICE"), result);
  }

  @Test
  void readXmlParamMapsEachIndexToItsTag() throws Exception {
    StringBuilder xml = new StringBuilder("<ttDadosXMLLoader>");
    for (int n = 1; n <= 19; n++)
      xml.append("<param_").append(n).append(">v").append(n).append("</param_").append(n).append(">");
    Path file = Files.writeString(dir.resolve("mapa.xml"), xml.append("</ttDadosXMLLoader>"));
    // tag[i] is the param_N that index i reads: index 1 returns v6 from param_6, and tag[0] is
    // unused. Index 20 has no mapping and gives null.
    int[] tag = { 0, 6, 7, 8, 3, 12, 11, 9, 4, 5, 1, 2, 10, 13, 14, 15, 16, 17, 18, 19 };
    for (int i = 1; i <= 19; i++)
      assertEquals("v" + tag[i], NFeConsultaStatusServicoAll.readXmlParam(file.toFile(), i), "index " + i);
    assertNull(NFeConsultaStatusServicoAll.readXmlParam(file.toFile(), 20));
  }

  @Test
  void replyWithoutNumericCStatGivesNoPairAndAnErrorEntry() throws Exception {
    // The static fields are set directly because the method writes its error entry to
    // CaminhoSalvaResult/pNomeArqSalva.xml, here leitura.xml, without main having run.
    NFeConsultaStatusServicoAll.xmlReturn = new StringBuilder();
    NFeConsultaStatusServicoAll.CaminhoSalvaResult = dir.toString();
    NFeConsultaStatusServicoAll.pNomeArqSalva = "leitura";
    assertNull(NFeConsultaStatusServicoAll.readXmlFromStringStatusPair(
            "<retConsStatServ xmlns=\"http://www.portalfiscal.inf.br/nfe\"><cStat>x</cStat></retConsStatServ>"));
    assertTrue(Files.readString(dir.resolve("leitura.xml"))
            .contains("<cStat>999</cStat><xRetorno>ERRO - Erro na leitura do arquivo de Retorno da Receita."));
  }
}
