create table oa_flow_edge
(
id int identity not null,
flowid int null,
from_guid varchar(50) null,
to_guid varchar(50) null,
groupno int null,
comment_ varchar(1000) null,
script text null,
script2 text null,
scriptaftersubmit text null,
scriptrunonserver int null,
reason1 varchar(1000) null,
reason2 varchar(1000) null,
thirdconfig text null,
checked int null,
primary key (id)
)
