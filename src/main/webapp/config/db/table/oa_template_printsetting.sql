create table oa_template_printsetting
(
id int identity not null,
templateid int null,
sheetguid varchar(50) null,
hostname varchar(255) null,
userid int null,
owner_id int null,
paper varchar(1000) null,
printdevice varchar(255) null,
printscale varchar(50) null,
setdate datetime null,
primary key (id)
)
