create table oa_bill_flow
(
id int identity not null,
billid int null,
billtype int null,
billtypename varchar(255) null,
billnoprefix varchar(255) null,
flowid int null,
printformat_template_id int null,
columnlist text null,
dblclickaction varchar(1000) null,
iframeurl varchar(1000) null,
iframeheight int null,
primary key (id)
)
