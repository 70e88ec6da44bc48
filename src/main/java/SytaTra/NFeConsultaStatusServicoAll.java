/*
 * Queries the status of NF-e or CT-e web services, for one state code or, with "all", for a fixed
 * list of states, and saves the answers as one XML document in a file. main reads Base64-coded
 * settings from a loader XML file through readXmlParam and decodes them with
 * descriptoGrafaArquivo. It then loads the client PKCS#12 certificate and registers an https
 * socket factory built from it before any query runs. Each query method sends a status request
 * through a generated SOAP stub, parses the reply with a readXmlFromString reader and appends one
 * RetConsSituacao record to the shared static xmlReturn buffer. main writes the buffer to
 * CaminhoSalvaResult/pNomeArqSalva.xml in ISO-8859-1, deleting any older file first; some error
 * paths write that file on their own as well.
 */
package SytaTra;

import br.inf.portalfiscal.www.cte.wsdl.ctestatusservico.CteStatusServicoStub;
import br.inf.portalfiscal.www.nfe.wsdl.statusservico.NfeStatusServico2Stub;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateExpiredException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import biz.source_code.base64Coder.Base64Coder;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.util.AXIOMUtil;
import org.apache.commons.httpclient.protocol.Protocol;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * All state is static and shared by every method, so the class handles one run per process. The
 * query and reader methods append to xmlReturn and read the output path fields that main sets
 * first.
 */
public class NFeConsultaStatusServicoAll {

  /**
   * Port used when the custom socket factory is registered under the "https" scheme.
   */
  private static final int SSL_PORT = 443;
  
  /**
   * Plain-text settings, filled only by descriptoGrafaArquivo from the matching Cripto fields
   * below.
   */
  static String DeCriptohost                   = null;
  static String DeCriptouser                   = null;
  static String DeCriptopassword               = null;
  static String DeCriptocPastaSalvaXml         = null;
  static String DeCriptoTipoCertif             = null;
  static String DeCriptoSenhaCertif            = null;
  static String DeCriptoCaminhoCert            = null;
  static String DeCriptocPastaErro             = null;
  static String DeCriptocPastaConf             = null;
  static String DeCriptocEpCodigo              = null;
  static String DeCriptocEstabCodigo           = null;
  static String DeCriptocIdFeder               = null;

  static String DeCriptoTipoMail       = null;
  static String DeCriptoUsaProxy       = null;
  static String DeCriptoServerProxy    = null;
  static String DeCriptoPortaProxy     = null;
  static String DeCriptoUserProxy      = null;
  static String DeCriptoSenhaProxy     = null;
 
  /**
   * Base64 text as read from the loader file by readXmlParam, before any decoding.
   */
  static String Criptohost                   = null;
  static String Criptouser                   = null;
  static String Criptopassword               = null;
  static String CriptocPastaSalvaXml         = null;
  static String CriptoTipoCertif             = null;
  static String CriptoSenhaCertif            = null;
  static String CriptoCaminhoCert            = null;
  static String CriptocPastaErro             = null;
  static String CriptocPastaConf             = null;
  static String CriptocEpCodigo              = null;
  static String CriptocEstabCodigo           = null;
  static String CriptocIdFeder               = null;

  static String CriptoTipoMail       = null;
  static String CriptoUsaProxy       = null;
  static String CriptoServerProxy    = null;
  static String CriptoPortaProxy     = null;
  static String CriptoUserProxy      = null;
  static String CriptoSenhaProxy     = null;

  /**
   * Set to "cStat - xMotivo" from each NF-e reply; in "all" mode it holds the value from the last
   * state that answered.
   */
  static String StatusServico   = null;
  static String UFConsult       = null;
  static File XmlParam          = null;
  static String CaminhoSalvaResult    = null;
  static String pNomeArqSalva   = null;
  /**
   * Output document built up over the whole run. main starts it with the XML declaration, and any
   * method may append to it before it is written out.
   */
  static StringBuilder xmlReturn          = null;
  static String pTipoConsulta   = null;

  /**
   * Copies of the decoded mail and proxy settings, taken after descriptoGrafaArquivo has run.
   */
  static String TipoEmail               = null;
  static String UsaProxy                = null;
  static String ServerProxy             = null;
  static String PortaProxy              = null;
  static String UserProxy               = null;
  static String SenhaProxy              = null;
    
  /**
   * Arguments by position: 0 = state code or "all", 1 = loader parameter file, 2 = output folder,
   * 3 = output file name without ".xml", 4 = query type ("CTe" selects CT-e, anything else NF-e).
   * Missing trailing arguments leave their fields null, except the query type, which then reads NF-e.
   */
  public static void main(String[] args) throws IOException {                                 
    // Must be created before the first readXmlParam call, because that method's catch appends to
    // this buffer.
    xmlReturn = new StringBuilder();
    xmlReturn.append("<?xml version='1.0' encoding='ISO-8859-1'?>");
        
    try {
                        
            
      // Arguments past index 4 are ignored. Missing ones leave their fields null, so with fewer
      // than four arguments the output path is built from the text "null", for example
      // "null/null.xml".
      for (int i = 0; i < args.length; i++) {
        if (i == 0) {
          UFConsult = args[i];
        }
        if (i == 1) {
          XmlParam = new File(args[i]);
        }
        if (i == 2) {
          CaminhoSalvaResult = args[i];
        }
        if (i == 3) {
          pNomeArqSalva = args[i];
        }
        if (i == 4) {
          pTipoConsulta = args[i];
        }
      }
      // A missing query type asks NF-e, as any type other than "CTe" does.
      if (pTipoConsulta == null)
        pTipoConsulta = "NFe";
            
      // Used only in the certificate error records below; "all" is shown there as "Todas", while
      // other codes pass through unchanged.
      String cCodUF = UFConsult;
      if (cCodUF.equals("all"))
         cCodUF = "Todas";

            
      // Each call parses the loader file again and returns one tag. The index chosen here picks
      // the tag through the switch in readXmlParam, for example index 1 reads param_6.
      Criptohost = readXmlParam(XmlParam, 1);
      Criptouser = readXmlParam(XmlParam, 2);
      Criptopassword = readXmlParam(XmlParam, 3);
      CriptocPastaSalvaXml = readXmlParam(XmlParam, 4);
      CriptoTipoCertif = readXmlParam(XmlParam, 5);
      CriptoSenhaCertif = readXmlParam(XmlParam, 6);
      CriptoCaminhoCert = readXmlParam(XmlParam, 7);
      CriptocPastaErro = readXmlParam(XmlParam, 8);
      CriptocPastaConf = readXmlParam(XmlParam, 9);
      CriptocEpCodigo = readXmlParam(XmlParam, 10);
      CriptocEstabCodigo = readXmlParam(XmlParam, 11);

      CriptoTipoMail = readXmlParam(XmlParam, 14);
      CriptoUsaProxy = readXmlParam(XmlParam, 15);
      CriptoServerProxy = readXmlParam(XmlParam, 16);
      CriptoPortaProxy = readXmlParam(XmlParam, 17);
      CriptoUserProxy = readXmlParam(XmlParam, 18);
      CriptoSenhaProxy = readXmlParam(XmlParam, 19);
      	      
      // Has to run after every Cripto field above is set, since it decodes all of them at once.
      // Its argument is not read.
      descriptoGrafaArquivo(null);
            
            
      String caminhoDoCertificadoDoCliente = DeCriptoCaminhoCert;
      String senhaDoCertificadoDoCliente = DeCriptoSenhaCertif;
      // Trust store path built from the decoded config folder, for example "/opt/conf" gives
      // "/opt/conf/NFeCacertsAll".
      String arquivoCacerts = DeCriptocPastaConf + "/NFeCacertsAll";

      TipoEmail               = DeCriptoTipoMail;
      UsaProxy                = DeCriptoUsaProxy;
      ServerProxy             = DeCriptoServerProxy;
      PortaProxy              = DeCriptoPortaProxy;
      UserProxy               = DeCriptoUserProxy;
      SenhaProxy              = DeCriptoSenhaProxy;


      // Uses the decoded certificate path. A missing file throws here, and the outer catch records
      // it as a parameter error.
      InputStream entrada = new FileInputStream(caminhoDoCertificadoDoCliente);
      KeyStore ks = KeyStore.getInstance("pkcs12");
      try {
        // KeyStore.load reports a wrong password or a damaged PKCS#12 file as an IOException. This
        // branch writes a single complete record and stops the run before any web service is
        // called.
        ks.load(entrada, senhaDoCertificadoDoCliente.toCharArray());
      } catch (IOException e) {

        xmlReturn.append("<retConsSit versao=\"2.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\">")
                .append("<RetConsSituacao>")
                .append("<UF>").append(cCodUF).append("</UF>")
                .append("<NomeUF>").append("TODOS").append("</NomeUF>")
                .append("<cStat>").append("999").append("</cStat>")
                .append("<xRetorno>").append("ERRO - Senha do Certificado Digital esta incorreta ou Certificado inv\u00E1lido.").append("</xRetorno>")
                .append("</RetConsSituacao>")
                .append("</retConsSit>");
                
        // Any older result file is deleted first, so the caller never reads a stale answer.
        File returnConsulta = new File(CaminhoSalvaResult + "/" + pNomeArqSalva + ".xml");
        if (returnConsulta.exists() && returnConsulta.isFile()) {
          returnConsulta.delete();
        }
        // The writer charset matches the ISO-8859-1 named in the XML declaration at the start of
        // the buffer.
        FileWriter writer = new FileWriter(returnConsulta, StandardCharsets.ISO_8859_1);
        PrintWriter saida = new PrintWriter(writer);
        saida.print(xmlReturn);
        saida.close();
        writer.close();
        return;
      }

      // Picks the first alias that holds a private key. If none does, the loop ends on the last
      // alias listed, and an empty store leaves the alias as "".
      String alias = "";
      for (Enumeration<String> aliasesEnum = ks.aliases(); aliasesEnum
              .hasMoreElements();) {
        alias = aliasesEnum.nextElement();
        if (ks.isKeyEntry(alias)) {
          break;
        }
      }

      X509Certificate certificate = (X509Certificate) ks
              .getCertificate(alias);
      // The key is read with the same password that opened the store.
      PrivateKey privateKey = (PrivateKey) ks.getKey(alias,
              senhaDoCertificadoDoCliente.toCharArray());

      try{
         // Only the expired case is caught here. A certificate that is not yet valid throws
         // CertificateNotYetValidException, which goes to the outer catch as a parameter error.
         certificate.checkValidity();
      } catch (CertificateExpiredException e) {
        xmlReturn.append("<retConsSit versao=\"2.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\">")
                .append("<RetConsSituacao>")
                .append("<UF>").append(cCodUF).append("</UF>")
                .append("<NomeUF>").append("TODOS").append("</NomeUF>")
                .append("<cStat>").append("999").append("</cStat>")
                .append("<xRetorno>").append("ERRO - Certificado Expirado!").append("</xRetorno>")
                .append("</RetConsSituacao>")
                .append("</retConsSit>");
                
        File returnConsulta = new File(CaminhoSalvaResult + "/" + pNomeArqSalva + ".xml");
        if (returnConsulta.exists() && returnConsulta.isFile()) {
          returnConsulta.delete();
        }
        FileWriter writer = new FileWriter(returnConsulta, StandardCharsets.ISO_8859_1);
        PrintWriter saida = new PrintWriter(writer);
        saida.print(xmlReturn);
        saida.close();
        writer.close();
        return;
      }

      // The factory gets the client certificate, its key and the trust store path, and is then
      // registered below.
      SocketFactoryDinamico socketFactoryDinamico = new SocketFactoryDinamico(certificate, privateKey);
      socketFactoryDinamico.setFileCacerts(arquivoCacerts);
		   
      // Proxy data is handed over only when the decoded flag is exactly "S"; any other value,
      // including lowercase "s", leaves the factory without a proxy.
      if (UsaProxy.equals("S"))
         socketFactoryDinamico.setDadosProxy(UsaProxy, ServerProxy, PortaProxy, UserProxy, SenhaProxy);

      Protocol protocol = new Protocol("https", socketFactoryDinamico,
              SSL_PORT);
      // Protocol.registerProtocol replaces the "https" entry for the whole process, so it must run
      // before the first stub call below.
      Protocol.registerProtocol("https", protocol);

            
            
      String CodigoEstado  = null;
      String UrlEstado     = null;
      URL urlPesq          = null;

      
      // "all" always queries NF-e, whatever pTipoConsulta says, and opens the root with the nfe
      // namespace. The 27 calls run one after another in this order, and each one appends exactly
      // one record.
      if (UFConsult.equals("all")){
        
         xmlReturn.append("<retConsSit versao=\"2.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\">");
         
         // consultaStatusNFe catches its own failures, so one state that cannot be reached adds a
         // 999 record and the run moves on to the next state.
         consultaStatusNFe("11",new URL("https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico2.asmx"),"RO");
         consultaStatusNFe("12",new URL("https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico2.asmx"),"AC");
         consultaStatusNFe("13",new URL("https://nfe.sefaz.am.gov.br/services2/services/NfeStatusServico2"),"AM");
         consultaStatusNFe("14",new URL("https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico2.asmx"),"RR");
         consultaStatusNFe("15",new URL("https://www.sefazvirtual.fazenda.gov.br/NfeStatusServico2/NfeStatusServico2.asmx"),"PA");
         consultaStatusNFe("16",new URL("https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico2.asmx"),"AP");
         consultaStatusNFe("17",new URL("https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico2.asmx"),"TO");
         consultaStatusNFe("21",new URL("https://www.sefazvirtual.fazenda.gov.br/NfeStatusServico2/NfeStatusServico2.asmx"),"MA");
         consultaStatusNFe("22",new URL("https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico2.asmx"),"PI");
         consultaStatusNFe("23",new URL("https://nfe.sefaz.ce.gov.br/nfe2/services/NfeStatusServico2?wsdl"),"CE");
         consultaStatusNFe("24",new URL("https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico2.asmx"),"RN");
         consultaStatusNFe("25",new URL("https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico2.asmx"),"PB");
         consultaStatusNFe("26",new URL("https://nfe.sefaz.pe.gov.br/nfe-service/services/NfeStatusServico2"),"PE");
         consultaStatusNFe("27",new URL("https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico2.asmx"),"AL");
         consultaStatusNFe("28",new URL("https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico2.asmx"),"SE");
         consultaStatusNFe("29",new URL("https://nfe.sefaz.ba.gov.br/webservices/NfeStatusServico/NfeStatusServico.asmx"),"BA");
         consultaStatusNFe("31",new URL("https://nfe.fazenda.mg.gov.br/nfe2/services/NfeStatus2"),"MG");
         consultaStatusNFe("32",new URL("https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico2.asmx"),"ES");
         consultaStatusNFe("33",new URL("https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico2.asmx"),"RJ");
         consultaStatusNFe("35",new URL("https://nfe.fazenda.sp.gov.br/ws/nfestatusservico2.asmx"),"SP");
         consultaStatusNFe("41",new URL("https://nfe.fazenda.pr.gov.br/nfe/NFeStatusServico3?wsdl"),"PR");
         consultaStatusNFe("42",new URL("https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico2.asmx"),"SC");
         consultaStatusNFe("43",new URL("https://nfe.sefazrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico2.asmx"),"RS");
         consultaStatusNFe("50",new URL("https://nfe.fazenda.ms.gov.br/producao/services2/NfeStatusServico2"),"MS");
         consultaStatusNFe("51",new URL("https://nfe.sefaz.mt.gov.br/nfews/v2/services/NfeStatusServico2?wsdl"),"MT");
         consultaStatusNFe("52",new URL("https://nfe.sefaz.go.gov.br/nfe/services/v2/NfeStatusServico2?wsdl"),"GO");
         consultaStatusNFe("53",new URL("https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico2.asmx"),"DF");
         
         // Closes the root opened at the start of this branch, then writes the file and returns
         // without reaching the single-state code.
         xmlReturn.append("</retConsSit>");
         File returnConsulta = new File(CaminhoSalvaResult + "/" + pNomeArqSalva + ".xml");
         if (returnConsulta.exists() && returnConsulta.isFile()) {
           returnConsulta.delete();
         }
         FileWriter writer = new FileWriter(returnConsulta, StandardCharsets.ISO_8859_1);
         PrintWriter saida = new PrintWriter(writer);
         saida.print(xmlReturn);
         saida.close();
         writer.close();
                
         return;   
      }else{
         // Independent ifs, one per state code: each sets the numeric code and picks the CT-e or
         // NF-e endpoint from pTipoConsulta. A code not listed leaves both variables null.
         if(UFConsult.equals("RO")){
            CodigoEstado  = "11";
      	   UrlEstado     = 
            pTipoConsulta.equals("CTe") ? 
               "https://cte.svrs.rs.gov.br/ws/ctestatusservico/CteStatusServico.asmx" : 
               "https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico2.asmx";
         }

         if(UFConsult.equals("AC")){
            CodigoEstado  = "12";
      	   UrlEstado     = 
            pTipoConsulta.equals("CTe") ? 
               "https://cte.svrs.rs.gov.br/ws/ctestatusservico/CteStatusServico.asmx" : 
               "https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico2.asmx";
         }

         if(UFConsult.equals("AM")){
            CodigoEstado  = "13";
      	   UrlEstado     = 
            pTipoConsulta.equals("CTe") ? 
               "https://cte.svrs.rs.gov.br/ws/ctestatusservico/CteStatusServico.asmx" : 
               "https://nfe.sefaz.am.gov.br/services2/services/NfeStatusServico2";
         }

         if(UFConsult.equals("RR")){
            CodigoEstado  = "14";
      	   UrlEstado     = 
            pTipoConsulta.equals("CTe") ? 
               "https://nfe.fazenda.sp.gov.br/cteWEB/services/CteStatusServico.asmx" : 
               "https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico2.asmx";
         }
   
         if(UFConsult.equals("PA")){
            CodigoEstado  = "15";
      	   UrlEstado     = 
            pTipoConsulta.equals("CTe") ? 
               "https://cte.svrs.rs.gov.br/ws/ctestatusservico/CteStatusServico.asmx" : 
               "https://www.sefazvirtual.fazenda.gov.br/NfeStatusServico2/NfeStatusServico2.asmx";
         }

         if(UFConsult.equals("AP")){
            CodigoEstado  = "16";
      	   UrlEstado     = 
            pTipoConsulta.equals("CTe") ? 
               "https://nfe.fazenda.sp.gov.br/cteWEB/services/CteStatusServico.asmx" : 
               "https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico2.asmx";
         }

         if(UFConsult.equals("TO")){
            CodigoEstado  = "17";
      	   UrlEstado     = 
            pTipoConsulta.equals("CTe") ? 
               "https://cte.svrs.rs.gov.br/ws/ctestatusservico/CteStatusServico.asmx" : 
               "https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico2.asmx";
         }
  
         if(UFConsult.equals("MA")){
            CodigoEstado  = "21";
      	   UrlEstado     = 
            pTipoConsulta.equals("CTe") ? 
               "https://cte.svrs.rs.gov.br/ws/ctestatusservico/CteStatusServico.asmx" : 
               "https://www.sefazvirtual.fazenda.gov.br/NfeStatusServico2/NfeStatusServico2.asmx";
         }

         if(UFConsult.equals("PI")){
            CodigoEstado  = "22";
      	   UrlEstado     = 
            pTipoConsulta.equals("CTe") ? 
               "https://cte.svrs.rs.gov.br/ws/ctestatusservico/CteStatusServico.asmx" : 
               "https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico2.asmx";
         }

         if(UFConsult.equals("CE")){
            CodigoEstado  = "23";
      	   UrlEstado     = 
            pTipoConsulta.equals("CTe") ? 
               "https://cte.svrs.rs.gov.br/ws/ctestatusservico/CteStatusServico.asmx" : 
               "https://nfe.sefaz.ce.gov.br/nfe2/services/NfeStatusServico2?wsdl";
         }
         
         if(UFConsult.equals("RN")){
            CodigoEstado  = "24";
      	   UrlEstado     = 
            pTipoConsulta.equals("CTe") ? 
               "https://cte.svrs.rs.gov.br/ws/ctestatusservico/CteStatusServico.asmx" : 
               "https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico2.asmx";
         }
  
         if(UFConsult.equals("PB")){
            CodigoEstado  = "25";
      	   UrlEstado     = 
            pTipoConsulta.equals("CTe") ? 
               "https://cte.svrs.rs.gov.br/ws/ctestatusservico/CteStatusServico.asmx" : 
               "https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico2.asmx";
         }

         if(UFConsult.equals("PE")){
            CodigoEstado  = "26";
      	   UrlEstado     = 
            pTipoConsulta.equals("CTe") ? 
               "https://nfe.fazenda.sp.gov.br/cteWEB/services/CteStatusServico.asmx" : 
               "https://nfe.sefaz.pe.gov.br/nfe-service/services/NfeStatusServico2";
         }                 
         
         if(UFConsult.equals("AL")){
            CodigoEstado  = "27";
      	   UrlEstado     = 
            pTipoConsulta.equals("CTe") ? 
               "https://cte.svrs.rs.gov.br/ws/ctestatusservico/CteStatusServico.asmx" : 
               "https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico2.asmx";
         }

         if(UFConsult.equals("SE")){
            CodigoEstado  = "28";
      	   UrlEstado     = 
            pTipoConsulta.equals("CTe") ? 
               "https://cte.svrs.rs.gov.br/ws/ctestatusservico/CteStatusServico.asmx" : 
               "https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico2.asmx";
         }

         if(UFConsult.equals("BA")){
            CodigoEstado  = "29";
      	   UrlEstado     = 
            pTipoConsulta.equals("CTe") ? 
               "https://cte.svrs.rs.gov.br/ws/ctestatusservico/CteStatusServico.asmx" : 
               "https://nfe.sefaz.ba.gov.br/webservices/NfeStatusServico/NfeStatusServico.asmx";
         }
         
         if(UFConsult.equals("MG")){
            CodigoEstado  = "31";
      	   UrlEstado     = 
            pTipoConsulta.equals("CTe") ? 
               "https://cte.fazenda.mg.gov.br/cte/services/CteStatusServico" : 
               "https://nfe.fazenda.mg.gov.br/nfe2/services/NfeStatus2";
         }
  
         if(UFConsult.equals("ES")){
            CodigoEstado  = "32";
      	   UrlEstado     = 
            pTipoConsulta.equals("CTe") ? 
               "https://cte.svrs.rs.gov.br/ws/ctestatusservico/CteStatusServico.asmx" : 
               "https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico2.asmx";   
         }

         if(UFConsult.equals("RJ")){
            CodigoEstado  = "33";
      	   UrlEstado     = 
            pTipoConsulta.equals("CTe") ? 
               "https://cte.svrs.rs.gov.br/ws/ctestatusservico/CteStatusServico.asmx" : 
               "https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico2.asmx";
         } 

         if(UFConsult.equals("SP")){
            CodigoEstado  = "35";
      	   UrlEstado     = 
            pTipoConsulta.equals("CTe") ? 
               "https://nfe.fazenda.sp.gov.br/cteWEB/services/cteStatusServico.asmx" : 
               "https://nfe.fazenda.sp.gov.br/ws/nfestatusservico2.asmx";
         }  

         if(UFConsult.equals("PR")){
            CodigoEstado  = "41";
      	   UrlEstado     = 
            pTipoConsulta.equals("CTe") ? 
               "https://cte.fazenda.pr.gov.br/cte/CteStatusServico?wsdl" : 
               "https://nfe.fazenda.pr.gov.br/nfe/NFeStatusServico3?wsdl";
         }  

         if(UFConsult.equals("SC")){
            CodigoEstado  = "42";
      	   UrlEstado     = 
            pTipoConsulta.equals("CTe") ? 
               "https://cte.svrs.rs.gov.br/ws/ctestatusservico/CteStatusServico.asmx" : 
               "https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico2.asmx";
         }
         
         if(UFConsult.equals("RS")){
            CodigoEstado  = "43";
      	   UrlEstado     = 
            pTipoConsulta.equals("CTe") ? 
               "https://cte.svrs.rs.gov.br/ws/ctestatusservico/CteStatusServico.asmx" : 
               "https://nfe.sefazrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico2.asmx";
         } 
         
         if(UFConsult.equals("MS")){
            CodigoEstado  = "50";
      	   UrlEstado     = 
            pTipoConsulta.equals("CTe") ? 
               "https://producao.cte.ms.gov.br/ws/CteStatusServico" : 
               "https://nfe.fazenda.ms.gov.br/producao/services2/NfeStatusServico2";
         }  
         
         if(UFConsult.equals("MT")){
            CodigoEstado  = "51";
      	   UrlEstado     = 
            pTipoConsulta.equals("CTe") ? 
               "https://cte.sefaz.mt.gov.br/ctews/services/CteStatusServico" : 
               "https://nfe.sefaz.mt.gov.br/nfews/v2/services/NfeStatusServico2?wsdl";
         }  

         if(UFConsult.equals("GO")){
            CodigoEstado  = "52";
      	   UrlEstado     = 
            pTipoConsulta.equals("CTe") ? 
               "https://cte.svrs.rs.gov.br/ws/ctestatusservico/CteStatusServico.asmx" : 
               "https://nfe.sefaz.go.gov.br/nfe/services/v2/NfeStatusServico2?wsdl";
         }            
         
         if(UFConsult.equals("DF")){
            CodigoEstado  = "53";
      	   UrlEstado     = 
            pTipoConsulta.equals("CTe") ? 
               "https://cte.svrs.rs.gov.br/ws/ctestatusservico/CteStatusServico.asmx" : 
               "https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico2.asmx";
         }  
      }

      // For an unknown state code UrlEstado is still null, so this throws and the outer catch
      // writes the parameter error record.
      urlPesq = new URL(UrlEstado);
      
      // The root namespace follows the query type: "CTe" gives the cte namespace, and anything
      // else gives nfe.
      if (pTipoConsulta.equals("CTe"))
        xmlReturn.append("<retConsSit versao=\"2.00\" xmlns=\"http://www.portalfiscal.inf.br/cte\">");
      else
        xmlReturn.append("<retConsSit versao=\"2.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\">");
      
      // Exactly one record is appended here, between the root tags opened above and closed below.
      if (pTipoConsulta.equals("CTe"))
        consultaStatusCTe(CodigoEstado, urlPesq, UFConsult);
      else
        consultaStatusNFe(CodigoEstado, urlPesq, UFConsult);
        
      xmlReturn.append("</retConsSit>");
      File returnConsulta = new File(CaminhoSalvaResult + "/" + pNomeArqSalva + ".xml");
      if (returnConsulta.exists() && returnConsulta.isFile()) {
        returnConsulta.delete();
      }
      FileWriter writer = new FileWriter(returnConsulta, StandardCharsets.ISO_8859_1);
      PrintWriter saida = new PrintWriter(writer);
      saida.print(xmlReturn);
      saida.close();
      writer.close();
          
    } catch (Exception e) {
                    
      // Whatever throws to here does so before the root element was opened, so it is opened here.
      xmlReturn.append("<retConsSit versao=\"2.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\">");
      // UFConsult here is the raw argument, not cCodUF. The exception text is joined to the
      // message with no separator, for example "...Incorretosjava.lang.NullPointerException".
      xmlReturn.append("<RetConsSituacao>")
              .append("<UF>").append(UFConsult).append("</UF>")
              .append("<NomeUF>").append("TODOS").append("</NomeUF>")
              .append("<cStat>").append("999").append("</cStat>")
              .append("<xRetorno>").append("ERRO - Par\u00E2metros para Consulta Incorretos").append(e.toString()).append("</xRetorno>")
              .append("</RetConsSituacao>")
              .append("</retConsSit>");
                
      File returnConsulta = new File(CaminhoSalvaResult + "/" + pNomeArqSalva + ".xml");
      if (returnConsulta.exists() && returnConsulta.isFile()) {
        returnConsulta.delete();
      }
      FileWriter writer = new FileWriter(returnConsulta, StandardCharsets.ISO_8859_1);
      PrintWriter saida = new PrintWriter(writer);
      saida.print(xmlReturn);
      saida.close();
      writer.close();
            
    } 
  }
  
  /**
   * Builds a consStatServ request (version 3.10, tpAmb 1, the state's cUF) and sends it with a
   * header carrying the same cUF and version. It appends one RetConsSituacao record: cStat and
   * xMotivo from the reply, or 999 with the exception text when anything throws.
   */
  private static void consultaStatusNFe(String codigoDoEstado, URL url, String NomeEstado) 
  {
    try 
    {
    	
      StringBuilder xml = new StringBuilder();
      xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
              .append("<consStatServ versao=\"3.10\" xmlns=\"http://www.portalfiscal.inf.br/nfe\">")
              .append("<tpAmb>1</tpAmb>")
              .append("<cUF>").append(codigoDoEstado).append("</cUF>")
              .append("<xServ>STATUS</xServ>")
              .append("</consStatServ>");

      
      // AXIOMUtil parses the string into an element that the stub sends as the body payload. This
      // is why the request must be well-formed XML.
      OMElement ome = AXIOMUtil.stringToOM(xml.toString());

      NfeStatusServico2Stub.NfeDadosMsg dadosMsg = new NfeStatusServico2Stub.NfeDadosMsg();
      dadosMsg.setExtraElement(ome);

      NfeStatusServico2Stub.NfeCabecMsg nfeCabecMsg = new NfeStatusServico2Stub.NfeCabecMsg();
      nfeCabecMsg.setCUF(codigoDoEstado);
      nfeCabecMsg.setVersaoDados("3.10");
      NfeStatusServico2Stub.NfeCabecMsgE nfeCabecMsgE = new NfeStatusServico2Stub.NfeCabecMsgE();
      nfeCabecMsgE.setNfeCabecMsg(nfeCabecMsg);

      NfeStatusServico2Stub stub = new NfeStatusServico2Stub(url.toString());
      NfeStatusServico2Stub.NfeStatusServicoNF2Result result = stub.nfeStatusServicoNF2(dadosMsg, nfeCabecMsgE);

      // When the reply text fails to parse, this reader and the pair reader below each append an
      // error record and rewrite the file. The null pair then throws at resultado.first, and the
      // catch below appends a third record, 999.
      StatusServico = readXmlFromStringStatus(result.getExtraElement()
              .toString());
      
      // first is xMotivo and second is the numeric cStat. If the reply lacks retConsStatServ, both
      // are null and the record shows "null".
      Pair<String, Integer> resultado = readXmlFromStringStatusPair(result.getExtraElement().toString());
		
      String ReturnString  = resultado.first;
      Integer iReturnCode  = resultado.second;

               
      xmlReturn.append("<RetConsSituacao>")
              .append("<UF>").append(codigoDoEstado).append("</UF>")
              .append("<NomeUF>").append(NomeEstado).append("</NomeUF>")
              .append("<cStat>").append(iReturnCode).append("</cStat>")
              .append("<xRetorno>").append(ReturnString).append("</xRetorno>")
              .append("</RetConsSituacao>");
        
      } catch (Exception e) {
         // The state code and name are kept in the failure record, so in "all" mode each failed
         // state can still be told apart.
         xmlReturn.append("<RetConsSituacao>")
              .append("<UF>").append(codigoDoEstado).append("</UF>")
              .append("<NomeUF>").append(NomeEstado).append("</NomeUF>")
              .append("<cStat>").append(999).append("</cStat>")
              .append("<xRetorno>").append("N\u00E3o foi possivel conectar ao WEBSERVICE - ").append(e.toString()).append("</xRetorno>").append("</RetConsSituacao>");
            
      }
   }

  /**
   * Same flow as consultaStatusNFe, but for CT-e: the body (consStatServCte, version 3.00) has no
   * cUF, so the state goes only in the header. The inner catch covers the stub call and the reply
   * parsing; the outer catch covers building the request element. Both append a 999 record naming
   * the URL and print a line to standard output.
   */
  private static void consultaStatusCTe(String codigoDoEstado, URL url, String NomeEstado) 
  {
    try 
    {
    	
      StringBuilder xml = new StringBuilder();
      xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
              .append("<consStatServCte versao=\"3.00\" xmlns=\"http://www.portalfiscal.inf.br/cte\">")
              .append("<tpAmb>1</tpAmb>")
              .append("<xServ>STATUS</xServ>")
              .append("</consStatServCte>");

      
      OMElement ome = AXIOMUtil.stringToOM(xml.toString());

      try{        
        CteStatusServicoStub.CteDadosMsg dadosCte = new CteStatusServicoStub.CteDadosMsg();
        dadosCte.setExtraElement(ome);

        CteStatusServicoStub.CteCabecMsg cteCabecMsg = new CteStatusServicoStub.CteCabecMsg();
        cteCabecMsg.setCUF(codigoDoEstado);
        cteCabecMsg.setVersaoDados("3.00");
        CteStatusServicoStub.CteCabecMsgE cteCabecMsgE = new CteStatusServicoStub.CteCabecMsgE();
        cteCabecMsgE.setCteCabecMsg(cteCabecMsg);

        CteStatusServicoStub stub = new CteStatusServicoStub(url.toString());
        CteStatusServicoStub.CteStatusServicoCTResult result = stub.cteStatusServicoCT(dadosCte, cteCabecMsgE); 
      
        // The CT-e reader looks for retConsStatServCte rather than retConsStatServ.
        Pair<String, Integer> resultado = readXmlFromStringStatusPairCte(result.getExtraElement().toString());
		
        String ReturnString  = resultado.first;
        Integer iReturnCode  = resultado.second;
      	  
        xmlReturn.append("<RetConsSituacao>")
              .append("<UF>").append(codigoDoEstado).append("</UF>")
              .append("<NomeUF>").append(NomeEstado).append("</NomeUF>")
              .append("<cStat>").append(iReturnCode).append("</cStat>")
              .append("<xRetorno>").append(ReturnString).append("</xRetorno>")
              .append("</RetConsSituacao>");
      } catch (Exception e) {
            
        xmlReturn.append("<RetConsSituacao>")
              .append("<UF>").append(codigoDoEstado).append("</UF>")
              .append("<NomeUF>").append(NomeEstado).append("</NomeUF>")
              .append("<cStat>").append(999).append("</cStat>")
              .append("<xRetorno>").append("consultaStatusCTe - " + "N\u00E3o foi possivel conectar ao WEBSERVICE - " + url.toString() + " - ")
              .append(e.toString())
              .append("</xRetorno>")
              .append("</RetConsSituacao>");
                
        System.out.println("Estado " + codigoDoEstado + "-" + NomeEstado + ": " + "N\u00E3o foi possivel conectar ao WEBSERVICE - " + url.toString());
      }
        
    } catch (Exception e) {
            
      xmlReturn.append("<RetConsSituacao>")
              .append("<UF>").append(codigoDoEstado).append("</UF>")
              .append("<NomeUF>").append(NomeEstado).append("</NomeUF>")
              .append("<cStat>").append(999).append("</cStat>")
              .append("<xRetorno>").append("consultaStatusCTe - " + "N\u00E3o foi possivel conectar ao WEBSERVICE - " + url.toString() + " - ")
              .append(e.toString())
              .append("</xRetorno>")
              .append("</RetConsSituacao>");
                
      System.out.println("Estado " + codigoDoEstado + "-" + NomeEstado + ": " + "N\u00E3o foi possivel conectar ao WEBSERVICE - " + url.toString());
    }
  }
    
  /**
   * Parses the whole file on every call and returns the text of one param tag from the first
   * ttDadosXMLLoader element. It returns null when the file is named "null", when no such element
   * exists or when iTipo is outside 1 to 19. A null file or any parse error ends in the catch,
   * which writes its own error file.
   */
  public static String readXmlParam(File cArquivo, int iTipo) throws IOException {

    try {

      if (!cArquivo.getName().equals("null")) {

        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        // Turning on this feature makes any DOCTYPE in the loader file fail the parse, which sends
        // control to the catch below.
        dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
        Document doc = dBuilder.parse(cArquivo);
                
        // normalize merges adjacent text nodes, so getTagValue's first-child read sees the whole
        // value.
        doc.getDocumentElement().normalize();
                
        NodeList nList = doc.getElementsByTagName("ttDadosXMLLoader");

        for (int temp = 0; temp < nList.getLength(); temp++) {
           Node nNode = nList.item(temp);

           // The return inside the switch means only the first matching element is read, even if
           // the file holds several.
           if (nNode.getNodeType() == Node.ELEMENT_NODE) {

              Element eElement = (Element) nNode;
                   
              // maps the parameter index to its tag in the loader file
              switch(iTipo) { 
                case 1: return getTagValue("param_6", eElement);
                case 2: return getTagValue("param_7", eElement);
                case 3: return getTagValue("param_8", eElement);
                case 4: return getTagValue("param_3", eElement);
                case 5: return getTagValue("param_12", eElement);
                case 6: return getTagValue("param_11", eElement);
                case 7: return getTagValue("param_9", eElement); 
                case 8: return getTagValue("param_4", eElement);
                case 9: return getTagValue("param_5", eElement);
                case 10: return getTagValue("param_1", eElement);
                case 11: return getTagValue("param_2", eElement);
                case 12: return getTagValue("param_10", eElement);

                case 13: return getTagValue("param_13", eElement);
                case 14: return getTagValue("param_14", eElement);
                case 15: return getTagValue("param_15", eElement);
                case 16: return getTagValue("param_16", eElement);
                case 17: return getTagValue("param_17", eElement);
                case 18: return getTagValue("param_18", eElement);
                case 19: return getTagValue("param_19", eElement);
              }
           }
        }
      }
    } catch (Exception e) {

      // Writes a complete root element of its own and saves the file at once, using whatever
      // output path main has set so far.
      xmlReturn.append("<retConsSit versao=\"2.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\">")
              .append("<RetConsSituacao>")
              .append("<UF>").append("").append("</UF>")
              .append("<NomeUF>").append("TODOS").append("</NomeUF>")
              .append("<cStat>").append("999").append("</cStat>")
              .append("<xRetorno>").append("ERRO - Erro na leitura do arquivo de Configura\u00E7\u00E3o do XML Loader - readXmlParam.").append("</xRetorno>")
              .append("</RetConsSituacao>")
              .append("</retConsSit>");

      File returnConsulta = new File(CaminhoSalvaResult + "/" + pNomeArqSalva + ".xml");
      if (returnConsulta.exists() && returnConsulta.isFile()) {
        returnConsulta.delete();
      }
      FileWriter writer = new FileWriter(returnConsulta, StandardCharsets.ISO_8859_1);
      PrintWriter saida = new PrintWriter(writer);
      saida.print(xmlReturn);
      saida.close();
      writer.close();

      return null;
    }
    return null;
  }
  
  /**
   * Returns the text of the first child of the first descendant named sTag, for example "107" from
   * <cStat>107</cStat>. A missing tag or an empty element such as <cStat/> throws inside the try
   * and gives null. Matching is by the tag as written, so a prefixed name such as ns:cStat is not
   * found under "cStat".
   */
  private static String getTagValue(String sTag, Element eElement) throws IOException {

    String cRetorno = null;

    try {
      NodeList nlList = eElement.getElementsByTagName(sTag).item(0)
              .getChildNodes();

      Node nValue = nlList.item(0);

      cRetorno = nValue.getNodeValue();

    } catch (Exception e) {
    }

    return cRetorno;
  }

  /**
   * Decodes each Cripto field into its DeCripto partner and cleans it. Its argument is not read.
   * CriptocIdFeder is not decoded here, so DeCriptocIdFeder stays null.
   */
  public static void descriptoGrafaArquivo(String[] args) throws IOException {

    // Base64-decodes the parameters, then strips control characters and "&#0;"
    DeCriptohost = Base64Coder.decodeString(Criptohost);
    DeCriptouser = Base64Coder.decodeString(Criptouser);
    DeCriptopassword = Base64Coder.decodeString(Criptopassword);
    DeCriptocPastaSalvaXml = Base64Coder.decodeString(CriptocPastaSalvaXml);
    DeCriptoTipoCertif = Base64Coder.decodeString(CriptoTipoCertif);
    DeCriptoSenhaCertif = Base64Coder.decodeString(CriptoSenhaCertif);
    DeCriptoCaminhoCert = Base64Coder.decodeString(CriptoCaminhoCert);
    DeCriptocPastaErro = Base64Coder.decodeString(CriptocPastaErro);
    DeCriptocPastaConf = Base64Coder.decodeString(CriptocPastaConf);
    DeCriptocEpCodigo = Base64Coder.decodeString(CriptocEpCodigo);
    DeCriptocEstabCodigo = Base64Coder.decodeString(CriptocEstabCodigo);
    DeCriptoTipoMail     = Base64Coder.decodeString(CriptoTipoMail);
    DeCriptoUsaProxy     = Base64Coder.decodeString(CriptoUsaProxy);
    DeCriptoServerProxy  = Base64Coder.decodeString(CriptoServerProxy);
    DeCriptoPortaProxy   = Base64Coder.decodeString(CriptoPortaProxy);
    DeCriptoUserProxy    = Base64Coder.decodeString(CriptoUserProxy);
    DeCriptoSenhaProxy   = Base64Coder.decodeString(CriptoSenhaProxy);

    // \p{Cc} covers U+0000 to U+001F and U+007F to U+009F, so a decoded "abc\n" becomes "abc".
    // Tabs or newlines inside a value are removed too.
    DeCriptohost = DeCriptohost.replaceAll("\\p{Cc}", "");
    DeCriptouser = DeCriptouser.replaceAll("\\p{Cc}", "");
    DeCriptopassword = DeCriptopassword.replaceAll("\\p{Cc}", "");
    DeCriptocPastaSalvaXml = DeCriptocPastaSalvaXml.replaceAll("\\p{Cc}", "");
    DeCriptoTipoCertif = DeCriptoTipoCertif.replaceAll("\\p{Cc}", "");
    DeCriptoSenhaCertif = DeCriptoSenhaCertif.replaceAll("\\p{Cc}", "");
    DeCriptoCaminhoCert = DeCriptoCaminhoCert.replaceAll("\\p{Cc}", "");
    DeCriptocPastaErro = DeCriptocPastaErro.replaceAll("\\p{Cc}", "");
    DeCriptocPastaConf = DeCriptocPastaConf.replaceAll("\\p{Cc}", "");
    DeCriptocEpCodigo = DeCriptocEpCodigo.replaceAll("\\p{Cc}", "");
    DeCriptocEstabCodigo = DeCriptocEstabCodigo.replaceAll("\\p{Cc}", "");
    DeCriptoTipoMail     = DeCriptoTipoMail.replaceAll("\\p{Cc}", "");
    DeCriptoUsaProxy     = DeCriptoUsaProxy.replaceAll("\\p{Cc}", "");
    DeCriptoServerProxy  = DeCriptoServerProxy.replaceAll("\\p{Cc}", "");
    DeCriptoPortaProxy   = DeCriptoPortaProxy.replaceAll("\\p{Cc}", "");
    DeCriptoUserProxy    = DeCriptoUserProxy.replaceAll("\\p{Cc}", "");
    DeCriptoSenhaProxy   = DeCriptoSenhaProxy.replaceAll("\\p{Cc}", "");

    // Also removes a literal "&#0;" text sequence, which the control-character pass above does not
    // catch.
    DeCriptohost = DeCriptohost.replaceAll("&#0;", "");
    DeCriptouser = DeCriptouser.replaceAll("&#0;", "");
    DeCriptopassword = DeCriptopassword.replaceAll("&#0;", "");
    DeCriptocPastaSalvaXml = DeCriptocPastaSalvaXml.replaceAll("&#0;", "");
    DeCriptoTipoCertif = DeCriptoTipoCertif.replaceAll("&#0;", "");
    DeCriptoSenhaCertif = DeCriptoSenhaCertif.replaceAll("&#0;", "");
    DeCriptoCaminhoCert = DeCriptoCaminhoCert.replaceAll("&#0;", "");
    DeCriptocPastaErro = DeCriptocPastaErro.replaceAll("&#0;", "");
    DeCriptocPastaConf = DeCriptocPastaConf.replaceAll("&#0;", "");
    DeCriptocEpCodigo = DeCriptocEpCodigo.replaceAll("&#0;", "");
    DeCriptocEstabCodigo = DeCriptocEstabCodigo.replaceAll("&#0;", "");
    DeCriptoTipoMail     = DeCriptoTipoMail.replaceAll("&#0;", "");
    DeCriptoUsaProxy     = DeCriptoUsaProxy.replaceAll("&#0;", "");
    DeCriptoServerProxy  = DeCriptoServerProxy.replaceAll("&#0;", "");
    DeCriptoPortaProxy   = DeCriptoPortaProxy.replaceAll("&#0;", "");
    DeCriptoUserProxy    = DeCriptoUserProxy.replaceAll("&#0;", "");
    DeCriptoSenhaProxy   = DeCriptoSenhaProxy.replaceAll("&#0;", "");

  }




  /**
   * Returns "cStat - xMotivo" from the reply, for example "107 - " followed by the reason text. If
   * several retConsStatServ elements exist, the last one wins; if there are none, the result is
   * "null - null". trim drops outer whitespace, which the parser would reject before an XML
   * declaration.
   */
  private static String readXmlFromStringStatus(String contRetorno)
          throws ParserConfigurationException, SAXException, IOException {

    String cStatus = null;
    String cMotivo = null;

    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    dbf.setNamespaceAware(true);
    dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);

    try {
      InputStream stream = new ByteArrayInputStream(contRetorno.trim().getBytes("UTF8"));
      Document strXML = dbf.newDocumentBuilder().parse(stream);

      NodeList nlConsulta = strXML.getElementsByTagName("retConsStatServ");

      for (int temp = 0; temp < nlConsulta.getLength(); temp++) {

        Node nNode = nlConsulta.item(temp);

        if (nNode.getNodeType() == Node.ELEMENT_NODE) {

          Element eElement = (Element) nNode;

          cStatus = getTagValue("cStat", eElement);
          cMotivo = getTagValue("xMotivo", eElement);
        }
      }
      // A missing tag shows up as the text "null" in the string, for example "107 - null".
      cStatus = cStatus + " - " + cMotivo;
      return cStatus;
    } catch (Exception e) {

      // Called only inside the root element that main has opened, so no root is written here.
      xmlReturn.append("<RetConsSituacao>")
              .append("<UF>").append("").append("</UF>")
              .append("<NomeUF>").append("TODOS").append("</NomeUF>")
              .append("<cStat>").append("999").append("</cStat>")
              .append("<xRetorno>").append("ERRO - Erro na leitura do arquivo de Retorno da Receita.").append("</xRetorno>")
              .append("</RetConsSituacao>");

      // Saves the partial buffer at once, while the root is still open. main rewrites the file
      // later with the complete buffer.
      File returnConsulta = new File(CaminhoSalvaResult + "/" + pNomeArqSalva + ".xml");
      if (returnConsulta.exists() && returnConsulta.isFile()) {
        returnConsulta.delete();
      }
      FileWriter writer = new FileWriter(returnConsulta, StandardCharsets.ISO_8859_1);
      PrintWriter saida = new PrintWriter(writer);
      saida.print(xmlReturn);
      saida.close();
      writer.close();

      return "";
    }
  }

  /**
   * Returns (xMotivo, cStat) from the last retConsStatServ element, or (null, null) if there is
   * none. On any failure it appends a 999 record, rewrites the file and returns null.
   */
  public static Pair<String, Integer> readXmlFromStringStatusPair(String contRetorno) throws ParserConfigurationException, SAXException, IOException {

    Integer pStatus = null;
    String cMotivo = null;

    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    dbf.setNamespaceAware(true);
    dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);

    try {
      InputStream stream = new ByteArrayInputStream(contRetorno.trim().getBytes("UTF8"));
      Document strXML = dbf.newDocumentBuilder().parse(stream);

      NodeList nlConsulta = strXML.getElementsByTagName("retConsStatServ");

      for (int temp = 0; temp < nlConsulta.getLength(); temp++) {

        Node nNode = nlConsulta.item(temp);

        if (nNode.getNodeType() == Node.ELEMENT_NODE) {

          Element eElement = (Element) nNode;
          // A missing cStat gives null, which Long.parseLong rejects with a NumberFormatException,
          // as it does non-digits; both go to the catch. Values beyond the int range are cut by
          // the cast instead of failing.
          pStatus = (int) Long.parseLong(getTagValue("cStat", eElement));
          
          cMotivo = getTagValue("xMotivo", eElement);
        }
      }
      return new Pair<>(cMotivo, pStatus);
    } catch (Exception e) {

      // Called only inside the root element that main has opened, so no root is written here.
      xmlReturn.append("<RetConsSituacao>")
              .append("<UF>").append("").append("</UF>")
              .append("<NomeUF>").append("TODOS").append("</NomeUF>")
              .append("<cStat>").append("999").append("</cStat>")
              .append("<xRetorno>").append("ERRO - Erro na leitura do arquivo de Retorno da Receita.").append("</xRetorno>")
              .append("</RetConsSituacao>");

      File returnConsulta = new File(CaminhoSalvaResult + "/" + pNomeArqSalva + ".xml");
      if (returnConsulta.exists() && returnConsulta.isFile()) {
        returnConsulta.delete();
      }
      FileWriter writer = new FileWriter(returnConsulta, StandardCharsets.ISO_8859_1);
      PrintWriter saida = new PrintWriter(writer);
      saida.print(xmlReturn);
      saida.close();
      writer.close();

      return null;
    }
  }

  /**
   * Same as readXmlFromStringStatusPair, but reads the CT-e reply element retConsStatServCte. A
   * NF-e shaped reply therefore yields (null, null) instead of failing.
   */
  public static Pair<String, Integer> readXmlFromStringStatusPairCte(String contRetorno) throws ParserConfigurationException, SAXException, IOException {

    Integer pStatus = null;
    String cMotivo = null;

    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    dbf.setNamespaceAware(true);
    dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);

    try {
      InputStream stream = new ByteArrayInputStream(contRetorno.trim().getBytes("UTF8"));
      Document strXML = dbf.newDocumentBuilder().parse(stream);

      NodeList nlConsulta = strXML.getElementsByTagName("retConsStatServCte");

      for (int temp = 0; temp < nlConsulta.getLength(); temp++) {

        Node nNode = nlConsulta.item(temp);

        if (nNode.getNodeType() == Node.ELEMENT_NODE) {

          Element eElement = (Element) nNode;
          // The same rules apply as in the NF-e reader: a missing or non-numeric cStat goes to the
          // catch, and "100" becomes 100.
          pStatus = (int) Long.parseLong(getTagValue("cStat", eElement));
          
          cMotivo = getTagValue("xMotivo", eElement);
        }
      }
      return new Pair<>(cMotivo, pStatus);
    } catch (Exception e) {

      // Called only inside the root element that main has opened, so no root is written here.
      xmlReturn.append("<RetConsSituacao>")
              .append("<UF>").append("").append("</UF>")
              .append("<NomeUF>").append("TODOS").append("</NomeUF>")
              .append("<cStat>").append("999").append("</cStat>")
              .append("<xRetorno>").append("ERRO - Erro na leitura do arquivo de Retorno da Receita.").append("</xRetorno>")
              .append("</RetConsSituacao>");

      File returnConsulta = new File(CaminhoSalvaResult + "/" + pNomeArqSalva + ".xml");
      if (returnConsulta.exists() && returnConsulta.isFile()) {
        returnConsulta.delete();
      }
      FileWriter writer = new FileWriter(returnConsulta, StandardCharsets.ISO_8859_1);
      PrintWriter saida = new PrintWriter(writer);
      saida.print(xmlReturn);
      saida.close();
      writer.close();

      return null;
    }
  }
}
